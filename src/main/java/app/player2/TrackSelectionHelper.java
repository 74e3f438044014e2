/*
 * Builds lists of selectable audio, text and video tracks from the player's mapped track info and
 * pushes the chosen tracks back into the DefaultTrackSelector. applyTracks has to run before
 * anything else is useful. It rebuilds the Category → OptionGroup → Option tree and numbers the
 * audio and text options with indices that run across all renderers of each type. It also picks
 * default selections when the playback item changes, then applies the overrides. The selected
 * indices and label counts it leaves behind are what getAudioLabel and getTextLabel turn into
 * display text.
 */
package app.player2;

import app.player2.PlayerController.PlaybackItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class TrackSelectionHelper {
	/**
	 * Lookup is an exact, case-sensitive match on the trimmed track label, so both the two- and
	 * three-letter codes are listed. Any label not found here falls back to the "track N" text.
	 */
	public static final TreeMap < String, String > LANGUAGE_NAMES = new TreeMap < String, String > ();

	static {
		LANGUAGE_NAMES.put("leg", "subtitled");
		LANGUAGE_NAMES.put("dub", "dubbed");
		LANGUAGE_NAMES.put("des", "description");
		LANGUAGE_NAMES.put("por", "portuguese");
		LANGUAGE_NAMES.put("pt", "portuguese");
		LANGUAGE_NAMES.put("eng", "english");
		LANGUAGE_NAMES.put("en", "english");
		LANGUAGE_NAMES.put("es", "spanish");
		LANGUAGE_NAMES.put("spa", "spanish");
		LANGUAGE_NAMES.put("fr", "french");
	}

	public final DefaultTrackSelector trackSelector;
	public final SimpleExoPlayer player;
	/**
	 * Selections are reset to their defaults only when applyTracks receives an item that does not
	 * equal this one. Re-applying the same item keeps whatever index the user chose.
	 */
	public PlaybackItem lastSource;

	/**
	 * Each of these lists is replaced on every applyTracks call, so references taken earlier go
	 * stale.
	 */
	public ArrayList < Category > audioGroups = new ArrayList < Category > ();
	public ArrayList < Category > textGroups = new ArrayList < Category > ();
	public ArrayList < Category > videoGroups = new ArrayList < Category > ();

	/**
	 * Maps each trimmed label to how many tracks of that type carried it in the last build. A
	 * count above 1 makes the getters append the per-label ordinal.
	 */
	public final Map < String, Integer > audioLabelCounts = new LinkedHashMap();
	public final Map < String, Integer > textLabelCounts = new LinkedHashMap();
	public final Map < String, Integer > videoLabelCounts = new LinkedHashMap();

	public int audioTrackCount = 0;
	public int textTrackCount = 0;

	/**
	 * Both indices use the global numbering set in applyTracks. A text index of -1 means no
	 * subtitle, and applyOverride then disables every text renderer.
	 */
	public int selectedAudioIndex = -1;
	public int selectedTextIndex = -1;

	public int getSelectedAudioIndex() {
		return selectedAudioIndex;
	}

	public int getSelectedTextIndex() {
		return selectedTextIndex;
	}

	public enum SelectionMode {
		AUTOMATIC, MAXIMUM, MINIMUM
	};

	public TrackSelectionHelper(SimpleExoPlayer player, DefaultTrackSelector selector) {
		this.player = player;
		this.trackSelector = selector;
	}

	/**
	 * Holds one renderer's tracks. Only groups that produced at least one option are kept, and
	 * optionCount is their total.
	 */
	public class Category {
		public int rendererIndex;
		public TrackGroupArray trackGroups;
		public ArrayList < OptionGroup > groups;
		public int optionCount;

		public Category(int rendererIndex, TrackGroupArray trackGroups) {
			this.rendererIndex = rendererIndex;
			this.trackGroups = trackGroups;
			groups = new ArrayList < OptionGroup > (trackGroups.length);
		}

		/**
		 * Under MAXIMUM or MINIMUM, it scans every option in the category and keeps the first one
		 * with the highest or lowest bitrate, since ties do not replace it. A Format.NO_VALUE
		 * bitrate compares as -1. If no option is found, or the mode is AUTOMATIC, any existing
		 * override is cleared instead.
		 */
		public static void applySelection(final Category category, final SelectionMode selectionMode) {
			final DefaultTrackSelector.ParametersBuilder parameters = category.outer().trackSelector.buildUponParameters();

			if (!SelectionMode.AUTOMATIC.equals(selectionMode)) {
				Option bestOption = null;

				for (final OptionGroup group : category.groups) {
					for (final Option option : group.options) {
						if (bestOption == null ||
								(SelectionMode.MINIMUM.equals(selectionMode) && option.bitrate < bestOption.bitrate) ||
								(SelectionMode.MAXIMUM.equals(selectionMode) && option.bitrate > bestOption.bitrate)) {
							bestOption = option;
						}
					}
				}

				if (bestOption != null) {
					parameters.setSelectionOverride(category.rendererIndex,
							category.trackGroups,
							new DefaultTrackSelector.SelectionOverride(OptionGroup.getGroupIndex(bestOption.group), Option.getTrackIndex(bestOption)));
				} else {
					parameters.clearSelectionOverrides(category.rendererIndex);
				}
			} else {
				parameters.clearSelectionOverrides(category.rendererIndex);
			}

			category.outer().trackSelector.setParameters(parameters);
		}

		/**
		 * Global indices span all categories of a type, so only the category holding selectedIndex
		 * gets an override. The rest are disabled. Example: audio renderers with options 0–1 and
		 * 2–3, given index 3, disable the first renderer and override the second to its own group
		 * and track.
		 */
		public static void applyOverride(final Category category, final int selectedIndex) {
			DefaultTrackSelector.ParametersBuilder parameters = category.outer().trackSelector.buildUponParameters();
			DefaultTrackSelector.SelectionOverride selectionOverride = null;

			for (OptionGroup optionGroup : category.groups) {
				for (Option option : optionGroup.options) {
					if (option.globalIndex == selectedIndex) {
						selectionOverride = new DefaultTrackSelector.SelectionOverride(OptionGroup.getGroupIndex(optionGroup), Option.getTrackIndex(option));
					}
				}
			}

			final int rendererIndex = category.rendererIndex;

			if (selectionOverride == null) {
				parameters.setRendererDisabled(rendererIndex, true);
				parameters.clearSelectionOverrides(category.rendererIndex);
			} else {
				parameters.setRendererDisabled(rendererIndex, false);
				parameters.setSelectionOverride(category.rendererIndex, category.trackGroups, selectionOverride);
			}

			category.outer().trackSelector.setParameters(parameters);
		}

		private TrackSelectionHelper outer() {
			return TrackSelectionHelper.this;
		}
	}

	/**
	 * groupIndex is this group's position in the renderer's TrackGroupArray, which
	 * SelectionOverride expects. The options can be fewer than the capacity because CEA-608 tracks
	 * are skipped.
	 */
	public class OptionGroup {
		public int groupIndex;
		public ArrayList < Option > options;

		public OptionGroup(final int groupIndex, final int capacity) {
			this.groupIndex = groupIndex;
			options = new ArrayList < Option > (capacity);
		}

		public static void addOption(final OptionGroup group, final int trackIndex, final String label, final int bitrate, final int labelOrdinal) {
			group.options.add(group.outer().new Option(group, trackIndex, label, bitrate, labelOrdinal));
		}

		public static int getGroupIndex(final OptionGroup group) {
			return group.groupIndex;
		}

		private TrackSelectionHelper outer() {
			return TrackSelectionHelper.this;
		}
	}

	/**
	 * trackIndex keeps the format's position in its TrackGroup, so skipped tracks do not shift the
	 * indices passed to SelectionOverride. labelOrdinal is the 1-based position of this track
	 * among those of the same type with the same label.
	 */
	public class Option {
		public OptionGroup group;
		public int trackIndex;
		public String label;
		/**
		 * Assigned only for audio and text options, after all categories are built. Video options
		 * keep the default 0.
		 */
		public int globalIndex;
		public int bitrate;
		public int labelOrdinal;

		public Option(final OptionGroup group, final int trackIndex, final String label, final int bitrate, final int labelOrdinal) {
			this.group = group;
			this.trackIndex = trackIndex;
			this.label = label;
			this.bitrate = bitrate;
			this.labelOrdinal = labelOrdinal;
		}

		public static int getTrackIndex(final Option option) {
			return option.trackIndex;
		}
	}

	/**
	 * Returns the first option whose globalIndex matches. It returns null for a null list, a -1
	 * index or an index past the last option.
	 */
	public final Option findOption(final ArrayList < Category > categories, final int globalIndex) {
		if (categories != null) {
			for (final Category category : categories) {
				for (final OptionGroup group : category.groups) {
					for (final Option option : group.options) {
						if (option.globalIndex == globalIndex) {
							return option;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Example: two audio tracks labelled "en" give "english 1" and "english 2", and a lone "por"
	 * gives "portuguese". An unmapped label gives "track N", where N is the index plus one.
	 */
	public String getAudioLabel() {
		final Option audioSelection = findOption(audioGroups, selectedAudioIndex);

		if (audioSelection != null && LANGUAGE_NAMES.containsKey(audioSelection.label)) {
			if (audioLabelCounts.get(audioSelection.label) != null && audioLabelCounts.get(audioSelection.label) > 1) {
				return LANGUAGE_NAMES.get(audioSelection.label) + " " + audioSelection.labelOrdinal;
			}

			return LANGUAGE_NAMES.get(audioSelection.label);
		}

		if (audioTrackCount > 0) {
			return new StringBuilder("track ").append(selectedAudioIndex + 1).toString();
		}

		return null;
	}

	/**
	 * Caption tracks are always numbered, even when there is only one ("CC 1"). With subtitles off
	 * the index is -1, so the method returns null.
	 */
	public String getTextLabel() {
		final Option textSelection = findOption(textGroups, selectedTextIndex);

		if (textSelection != null) {
			if (textSelection.label.equals("CC")) {
				return textSelection.label + " " + textSelection.labelOrdinal;
			}

			if (LANGUAGE_NAMES.containsKey(textSelection.label)) {
				if (textLabelCounts.get(textSelection.label) != null && textLabelCounts.get(textSelection.label) > 1) {
					return LANGUAGE_NAMES.get(textSelection.label) + " " + textSelection.labelOrdinal;
				}

				return LANGUAGE_NAMES.get(textSelection.label);
			}
		}

		if (selectedTextIndex >= 0 && textTrackCount > 0) {
			return new StringBuilder("track ").append(selectedTextIndex + 1).toString();
		}

		return null;
	}

	public void applyTracks(
			final PlaybackItem source,
			final boolean preferOriginalAudio,
			final boolean subtitlesOn,
			final SelectionMode selectionMode
	) {
		// The match against each track label is exact, so audio tagged "eng" or "por" will not be
		// chosen as preferred.
		final String language = preferOriginalAudio ? "en" : "pt";

		audioGroups = new ArrayList < Category > ();
		textGroups = new ArrayList < Category > ();
		videoGroups = new ArrayList < Category > ();

		audioTrackCount = 0;
		textTrackCount = 0;

		// Null until the player has mapped tracks. The early return comes after the lists and
		// counts are reset but before the label-count maps are cleared.
		final MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

		if (trackInfo == null) {
			return;
		}

		videoLabelCounts.clear();
		audioLabelCounts.clear();
		textLabelCounts.clear();

		for (int i = 0; i < trackInfo.getRendererCount(); ++i) {
			final int trackType = player.getRendererType(i);
			final TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(i);
			final Category category = new Category(i, trackGroupArray);

			// The label counts keep running across every renderer of the same type, so ordinals
			// stay unique for the whole type and not just per renderer.
			for (int j = 0; j < trackGroupArray.length; ++j) {
				final TrackGroup trackGroup = trackGroupArray.get(j);
				final OptionGroup group = new OptionGroup(j, trackGroup.length);

				for (int k = 0; k < trackGroup.length; ++k) {
					final Format format = trackGroup.getFormat(k);
					int labelCount;
					String label;

					// Plain CEA-608 tracks are not listed at all.
					if ("application/cea-608".equals(format.sampleMimeType)) {
						continue;
					}

					// Caption formats share the single label "CC" instead of a language, which is
					// why getTextLabel numbers them.
					if ("application/cea-708".equals(format.sampleMimeType) || "application/isdbt".equals(format.sampleMimeType) || "application/x-mp4-cea-608".equals(format.sampleMimeType)) {
						label = "CC";
					} else {
						label = format.language;
					}

					if (label == null) {
						label = "";
					}

					label = label.trim();
					if (trackType == C.TRACK_TYPE_VIDEO) {
						labelCount = 1;
						if (videoLabelCounts.get(label) != null) {
							labelCount = 1 + videoLabelCounts.get(label);
						}

						videoLabelCounts.put(label, labelCount);
						OptionGroup.addOption(group, k, label, format.bitrate, labelCount);
					} else if (trackType == C.TRACK_TYPE_AUDIO) {
						labelCount = 1;
						if (audioLabelCounts.get(label) != null) {
							labelCount = 1 + audioLabelCounts.get(label);
						}

						audioLabelCounts.put(label, labelCount);
						OptionGroup.addOption(group, k, label, format.bitrate, labelCount);
					} else if (trackType == C.TRACK_TYPE_TEXT) {
						labelCount = 1;
						if (textLabelCounts.get(label) != null) {
							labelCount = 1 + textLabelCounts.get(label);
						}

						textLabelCounts.put(label, labelCount);
						OptionGroup.addOption(group, k, label, format.bitrate, labelCount);
					}
				}

				if (group.options.size() > 0) {
					category.optionCount += group.options.size();
					category.groups.add(group);
				}
			}

			// Renderers whose tracks all produced no option are left out of every list.
			if (category.optionCount <= 0) {
				continue;
			}

			ArrayList < Category > targetGroups;

			if (trackType == C.TRACK_TYPE_AUDIO) {
				targetGroups = audioGroups;
			} else if (trackType == C.TRACK_TYPE_TEXT) {
				targetGroups = textGroups;
			} else {
				if (trackType != C.TRACK_TYPE_VIDEO) {
					continue;
				}

				targetGroups = videoGroups;
			}

			targetGroups.add(category);
		}

		// Remembers the first audio option whose label equals the preferred language while the
		// options are being numbered.
		var preferredAudioIndex = -1;

		for (Category audioCategory : audioGroups) {
			for (OptionGroup optionGroup : audioCategory.groups) {
				for (Option option : optionGroup.options) {
					option.globalIndex = audioTrackCount;

					if (preferredAudioIndex == -1 && language.equals(option.label)) {
						preferredAudioIndex = option.globalIndex;
					}
					audioTrackCount++;
				}
			}
		}

		for (Category category: textGroups) {
			for (OptionGroup optionGroup : category.groups) {
				for (Option option : optionGroup.options) {
					// The option takes the current count as its index, and the count then moves
					// past it.
					textTrackCount = (option.globalIndex = textTrackCount) + 1;
				}
			}
		}

		if (!source.equals(lastSource)) {
			lastSource = source;

			// When no track matches the preferred language, the first audio track is chosen.
			if (preferredAudioIndex < 0) {
				selectedAudioIndex = 0;
			} else if (preferredAudioIndex < audioTrackCount) {
				selectedAudioIndex = preferredAudioIndex;
			} else {
				selectedAudioIndex = audioTrackCount - 1;
			}

			// Turning subtitles on selects the first text track in global order.
			if (subtitlesOn && textTrackCount > 0) {
				selectedTextIndex = 0;
			} else {
				selectedTextIndex = -1;
			}
		}


		// These calls run on every applyTracks call, including when the source is unchanged, so
		// the stored selections are re-asserted on the selector.
		for (Category audioGroup : audioGroups) {
			Category.applyOverride(audioGroup, selectedAudioIndex);
		}

		for (Category textGroup : textGroups) {
			Category.applyOverride(textGroup, selectedTextIndex);
		}

		// Video never uses an index. Its selection depends only on the bitrate-based mode.
		for (Category videoGroup : videoGroups) {
			Category.applySelection(videoGroup, selectionMode);
		}
	}

}
