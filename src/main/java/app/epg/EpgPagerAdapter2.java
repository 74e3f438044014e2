/*
 * Shows the radio channel list from the channel loader as a ViewPager. Each page has a date header
 * above six equal-height channel rows, and clicking a row starts playback. When there is more than
 * one page of channels, two extra pager positions are added, one at each end, as copies of the
 * last and first page, so paging wraps around. loadPage moves the edge holders onto their real
 * positions and invalidates the duplicates. Every live page is kept in holders; the playback
 * callbacks search it to redraw the matching row's status icon, and activeProgram and loading let
 * pages built later show the same state.
 */
package app.epg;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import app.channel.ChannelLoader;
import app.epg.model2.Channel;
import app.epg.model2.Program;
import app.glide.BitrateFormatter;
import app.gesture.SquareRelativeLayout;
import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.player2.PlayerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the click and key listener of every row it builds and as a listener of the channel
 * loader, so all row events and list loads come back to this one object.
 */
public final class EpgPagerAdapter2 extends PagerAdapter
		implements View.OnClickListener, View.OnKeyListener, ChannelLoader.ChannelListener {

	public final Context context;

	/**
	 * Rows per page, also used as the weight sum of the row list, so each row gets a sixth of the
	 * height.
	 */
	public final int channelsPerPage = 6;
	/**
	 * Pixel sizes and colours are read once from resources in the constructor and reused for every
	 * page built.
	 */
	public final int panePadding, logoPadding, numberSize, timeHeight, timeSize, numberColor, nameColor;
	/**
	 * Header text shared by all pages; updateClock refreshes it.
	 */
	public String dateText;
	/**
	 * currentPage is the pager position last passed to loadPage; pageCount includes the two
	 * wrap-around positions when there is more than one page.
	 */
	public int currentPage, pageCount;
	public final VideoFragment host;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the adapter;
	 * onChannelsLoaded uses it to change programs and pageCount on that thread.
	 */
	public final Handler handler = new Handler();
	/**
	 * One holder per instantiated page, added in instantiateItem and removed in destroyItem; every
	 * iteration holds the list's lock, as a synchronized list requires.
	 */
	public final List<PageHolder> holders = Collections.synchronizedList(new ArrayList<>());
	public List<Program> programs = new ArrayList<>(); // channels displayed on this pager

	/**
	 * True while the active row should show a spinner, false once it should show the animated
	 * bars; instantiateItem reads it for rows built later.
	 */
	public boolean loading = true;
	public Program activeProgram = null; //playing Program
	public EpgPagerAdapter2(VideoFragment host) {

		// requireNonNull throws at construction if the fragment has no context yet.
		context = Objects.requireNonNull(host.getContext());
		this.host = host;

		panePadding = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelPanePadding);
		logoPadding = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelLogoPadding);
		numberSize = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelNumberSize);
		timeHeight = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelTimeHeight);
		timeSize = host.getResources().getDimensionPixelOffset(R.dimen.epgChannelTimeSize);
		numberColor = ContextCompat.getColor(context, R.color.epg_channel_number);
		nameColor = ContextCompat.getColor(context, R.color.epg_channel_name);

		// The first character is capitalised, and spaces and hyphens are swapped for non-breaking
		// ones so the single-line header does not break inside the date.
		dateText = BitrateFormatter.dayMonthFormat.format(new Date());
		dateText = dateText.substring(0, 1).toUpperCase() + dateText.substring(1);
		dateText = dateText.replace(' ', '\u00A0');
		dateText = dateText.replace('-', '\u2011');

		// Registers for channel list loads, which set programs and pageCount; until the first load
		// pageCount is 0 and the pager has no pages.
		host.host.getChannelLoader().addListener(this);
	}

	// Maps a pager position to a page of channels; the first and last positions wrap around.
	public final int pageIndexOf(int position) {
		// Example with 14 radio channels: there are three pages, so pageCount is 5. Positions 1, 2
		// and 3 give pages 0, 1 and 2; position 0 gives page 2 and position 4 gives page 0. With a
		// single page every position gives page 0.
		if (pageCount > 1 && position != pageCount - 1) {
			if (position == 0) {
				return pageCount - 3;
			} else {
				return position - 1;
			}
		}
		else return 0;
	}

	/**
	 * Clears the status icon of each row showing the stopped program and forgets it as active;
	 * loading goes back to true so the next active row starts with a spinner.
	 */
	public void onChannelStopped(Program program) {
		if (program == null) return;
		synchronized (holders) {
			for (PageHolder holder : holders) {
				for (int i = 0; i < holder.channelRows.getChildCount(); i++) {
					View view = holder.channelRows.getChildAt(i);
					if (program.equals(view.getTag())) {
						activeProgram = null;
						loading = true;
						((RelativeLayout) view.findViewById(R.id.statusContainer)).removeAllViews();
					}
				}
			}
		}
	}

	/**
	 * Called with the pager's new position. One step forward focuses the first row of the new page
	 * and one step back focuses its last row, so D-pad focus carries on across the page edge.
	 */
	public void loadPage(int position) {

		if (position == currentPage + 1) {
			synchronized (holders) {
				for (PageHolder holder : holders) {
					if (holder.position == position) holder.channelRows.getChildAt(0).requestFocus();
				}
			}
		}
		else if (position == currentPage - 1) {

			synchronized (holders) {

				for (PageHolder holder : holders) {
					if (holder.position == position) {
						holder.channelRows.getChildAt(holder.channelRows.getChildCount() - 1).requestFocus();
					}
				}
			}
		}

		currentPage = position;
		int pageIndex = pageIndexOf(position);

		// On landing at a wrap-around position, the holder there is renumbered to the real
		// position of the same page (0 becomes pageCount - 2, the last becomes 1). Every other
		// holder for that page is marked invalid, so notifyDataSetChanged has getItemPosition drop
		// it. With pageCount 5, the holder at 0 (page 2) becomes position 3 and the old holder at
		// 3 is destroyed.
		if (pageCount > 1) {
			if (position == 0 || position == pageCount - 1) {
				synchronized (holders) {
					for (PageHolder holder : holders) {

						if (holder.pageIndex == pageIndex) {
							if (holder.position == position) {
								holder.position = position == 0 ? pageCount - 2 : 1;
							}
							else {
								holder.valid = false;
							}
						}
					}
				}
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds the header text the same way the constructor does and pushes it to every live page.
	 */
	public void updateClock() {

		dateText = BitrateFormatter.dayMonthFormat.format(new Date());
		dateText = dateText.substring(0, 1).toUpperCase() + dateText.substring(1);
		dateText = dateText.replace(' ', '\u00A0');
		dateText = dateText.replace('-', '\u2011');

		synchronized (holders) {
			for (PageHolder holder : holders) {
				holder.timeView.setText(dateText);
			}



		}
	}

	@Override
	public void onClick(View view) {
		Program item;
		// Only rows built for a channel carry a Program tag; the blank filler rows have no click
		// listener.
		if (view.getTag() != null && view.getTag() instanceof Program) {
			item = (Program) view.getTag();
			if (item != null){
				// Clicking the channel that is already playing stops it. A non-radio item is
				// kept as the previous item, and the loader is told the channel stopped before the
				// current item is cleared and playback is paused. Clicking any other program
				// starts it.
				if (item.equals(host.playerController.getCurrentItem())){
					PlayerController controller = host.playerController;
					PlayerController.PlaybackItem currentItem = controller.currentItem.get();
					if (currentItem != null) {
						if (!currentItem.isRadio())
							controller.previousItem.set(currentItem);
						if (currentItem instanceof Program)
							controller.host.host.getChannelLoader().recordRecentAsync((Program) currentItem);

						controller.currentItem.set(null);
						controller.notifyItemChanged(currentItem, null);
						controller.setPlayWhenReady(false);
					}
				}
				else host.playerController.setCurrentItem((Program) view.getTag());
			}
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {

		// Only key-down is handled, so each press acts once.
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		else switch (keyCode) {

			// Left on any row opens the category pane. The event is not consumed, so the default
			// handling still runs.
			case KeyEvent.KEYCODE_DPAD_LEFT: {

				host.showChannelCategoryPane();
				break;
			}
			// With a single page, Up on the first row wraps focus to the last row, which may be a
			// blank filler, and consumes the key; otherwise the default focus search handles it.
			case KeyEvent.KEYCODE_DPAD_UP: {

				if (pageCount == 1) {
					synchronized (holders) {
						for (PageHolder holder : holders) {
							if (holder.position == currentPage && view == holder.channelRows.getChildAt(0)) {
								holder.channelRows.getChildAt(holder.channelRows.getChildCount() - 1).requestFocus();
								return true;
							}
						}
					}
				}
				return false;
			}
			// Down on the last row of a single page wraps to the first row, mirroring the Up case.
			case KeyEvent.KEYCODE_DPAD_DOWN: {

				if (pageCount == 1) {
					synchronized (holders) {
						for (PageHolder holder : holders) {
							if (holder.position == currentPage && view == holder.channelRows.getChildAt(holder.channelRows.getChildCount() - 1)) {
								holder.channelRows.getChildAt(0).requestFocus();
								return true;
							}
						}
					}
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * Marks the program as active and puts an indeterminate spinner in the status box of each row
	 * showing it, replacing whatever icon was there.
	 */
	public void onChannelStarted(Program program) {
		if (program == null) return;
		synchronized (holders) {
			for (PageHolder holder : holders) {
				for (int i = 0; i < holder.channelRows.getChildCount(); i++) {
					View view = holder.channelRows.getChildAt(i);
					if (program.equals(view.getTag())) {
						activeProgram = program;
						loading = true;

						RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

						ProgressBar spinner = new ProgressBar(context);
						spinner.setId(R.id.seekBar);
						spinner.setLayoutParams(spinnerParams);
						spinner.setIndeterminate(true);
						((RelativeLayout) view.findViewById(R.id.statusContainer)).removeAllViews();
						((RelativeLayout) view.findViewById(R.id.statusContainer)).addView(spinner);
					}
				}
			}
		}
	}

	/**
	 * Focuses the row at index, from 0 to channelsPerPage - 1, on the page at currentPage.
	 */
	public void focusPosition(int index) {

		synchronized (holders) {
			for (PageHolder holder : holders) {
				if (holder.position == currentPage)
					holder.channelRows.getChildAt(index).requestFocus();
			}
		}
	}

	/**
	 * When status is true the program's row shows a spinner; when false it shows the animated
	 * radio bars, started right after being added. Either way the program becomes active, and
	 * loading records the status for pages built later.
	 */
	public void updateBuffering(Program program, boolean status) {
		if (program == null) return;
		synchronized (holders) {
			for (PageHolder holder : holders) {
				for (int i = 0; i < holder.channelRows.getChildCount(); i++) {
					View view = holder.channelRows.getChildAt(i);
					if (program.equals(view.getTag())) {
						((RelativeLayout) view.findViewById(R.id.statusContainer)).removeAllViews();
						activeProgram = program;
						loading = status;
						if (status) {
							RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

							ProgressBar spinner = new ProgressBar(context);
							spinner.setId(R.id.seekBar);
							spinner.setLayoutParams(spinnerParams);
							spinner.setIndeterminate(true);

							((RelativeLayout) view.findViewById(R.id.statusContainer)).addView(spinner);
						}
						else {
							RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							iconParams.setMargins(panePadding, panePadding, panePadding, panePadding);


							ImageView imageView = new ImageView(context);
							imageView.setLayoutParams(iconParams);
							imageView.setId(R.id.radioBars);
							imageView.setBackgroundResource(R.drawable.radio_bars);
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageView.setAdjustViewBounds(true);

							((RelativeLayout) view.findViewById(R.id.statusContainer)).addView(imageView);

							// The cast holds only while the radio_bars background is an animation
							// drawable.
							AnimationDrawable drawable = (AnimationDrawable) imageView.getBackground();
							drawable.start();
						}
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are matched by position and not by identity, so a holder whose position was
		// remapped in loadPage still matches its view.
		return ((PageHolder)object).position == ((PageHolder)view.getTag()).position;
	}

	/**
	 * Builds a page: a header, then channelsPerPage rows taken from programs starting at pageIndex
	 * * channelsPerPage. Slots past the end of programs become blank focusable views, so each page
	 * always has six rows and the row indexes used by the focus code stay fixed.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {


		int pageIndex = pageIndexOf(position);

		RelativeLayout layout = new RelativeLayout(container.getContext());
		container.addView(layout);

		TextView timeView = new TextView(layout.getContext());

		timeView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, timeHeight));
		timeView.setBackgroundResource(R.drawable.program_container_background);
		timeView.setPadding(panePadding, 0, panePadding, 0);
		timeView.setId(R.id.channelEPGSpace);
		timeView.setMaxLines(1);
		timeView.setEllipsize(TextUtils.TruncateAt.END);
		timeView.setTextColor(numberColor);
		timeView.setTypeface(null, Typeface.BOLD);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeSize);
		timeView.setGravity(Gravity.CENTER_VERTICAL);
		timeView.setText(dateText);

		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.BELOW, R.id.channelEPGSpace);

		LinearLayout channelRows = new LinearLayout(layout.getContext());
		channelRows.setLayoutParams(listParams);
		channelRows.setId(R.id.channelEPGChannels);
		channelRows.setOrientation(LinearLayout.VERTICAL);
		channelRows.setSoundEffectsEnabled(false);
		channelRows.setWeightSum(channelsPerPage);

		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rowParams.addRule(RelativeLayout.RIGHT_OF, R.id.channelEPGSpace);

		Program item;

		for (int i = 0; i < channelsPerPage; ++i) {
			// Example: page 2 covers indexes 12 to 17, so with 14 channels slots 14 to 17 become
			// blank rows.
			int index = pageIndex * channelsPerPage + i;

			if (programs.size() > index)
				item = programs.get(index);
			else
				item = null;

			if (item != null) {
				RelativeLayout rowItem = new RelativeLayout(channelRows.getContext());

				// Height 0 with weight 1, inside a weight sum of channelsPerPage, gives each row
				// an equal share of the height.
				rowItem.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0, 1f));
				rowItem.setBackgroundResource(R.drawable.selector_program_container_clickable);
				rowItem.setGravity(Gravity.CENTER_VERTICAL);
				// The click handler plays this Program tag, and the status callbacks match rows
				// against it.
				rowItem.setTag(item);
				rowItem.setOnClickListener(this);
				rowItem.setOnKeyListener(this);
				rowItem.setFocusable(true);

				// Back-reference to the row view; destroyItem sets it to null when the page goes
				// away.
				item.rowView = rowItem;


				RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				ImageView logoView = new ImageView(rowItem.getContext());
				logoView.setLayoutParams(logoParams);
				logoView.setId(R.id.channelLogo);
				logoView.setBackgroundResource(R.drawable.epg_channel_logo);
				logoView.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
				logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				logoView.setAdjustViewBounds(true);
				logoView.setImageURI(host.host.getChannelLoader().getLogoUri(item));



				RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				numberParams.addRule(RelativeLayout.RIGHT_OF, R.id.channelLogo);
				numberParams.setMargins(panePadding, panePadding, panePadding, 0);

				TextView numberText = new TextView(rowItem.getContext());
				numberText.setLayoutParams(numberParams);
				numberText.setId(R.id.channelNumber);
				numberText.setTypeface(null, Typeface.BOLD);
				numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize);
				numberText.setTextColor(numberColor);

				numberText.setText(item.number);



				RelativeLayout.LayoutParams channelNameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				channelNameParams.addRule(RelativeLayout.RIGHT_OF, R.id.channelLogo);
				channelNameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				channelNameParams.setMargins(panePadding, 0, panePadding, panePadding);

				TextView channelNameText = new TextView(rowItem.getContext());
				channelNameText.setLayoutParams(channelNameParams);
				channelNameText.setMaxLines(1);
				channelNameText.setEllipsize(TextUtils.TruncateAt.END);
				channelNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize);
				channelNameText.setTextColor(nameColor);

				// Spaces become non-breaking so the single-line name is cut with an ellipsis
				// instead of wrapping at a word.
				channelNameText.setText(item.name.replace(' ', '\u00A0'));



				RelativeLayout.LayoutParams iconParams
						= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iconParams.setMargins(panePadding, panePadding, panePadding, panePadding);

				RelativeLayout iconContainer = new SquareRelativeLayout(rowItem.getContext());
				iconContainer.setLayoutParams(iconParams);
				iconContainer.setId(R.id.statusContainer);
				iconContainer.setGravity(Gravity.CENTER_VERTICAL);
				// Rebuilds the status icon from activeProgram and loading, so a page created after
				// a playback callback still shows the current state.
				if (item.equals(activeProgram)) {
					if (loading) {
						RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

						ProgressBar spinner = new ProgressBar(context);
						spinner.setId(R.id.seekBar);
						spinner.setLayoutParams(spinnerParams);
						spinner.setIndeterminate(true);
						iconContainer.addView(spinner);
					}
					else {
						RelativeLayout.LayoutParams barsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						barsParams.setMargins(panePadding, panePadding, panePadding, panePadding);


						ImageView imageView = new ImageView(context);
						imageView.setLayoutParams(barsParams);
						imageView.setId(R.id.radioBars);
						imageView.setBackgroundResource(R.drawable.radio_bars);
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageView.setAdjustViewBounds(true);

						iconContainer.addView(imageView);

						AnimationDrawable drawable = (AnimationDrawable) imageView.getBackground();
						drawable.start();
					}
				}

				rowItem.addView(logoView);
				rowItem.addView(numberText);
				rowItem.addView(channelNameText);
				rowItem.addView(iconContainer);

				channelRows.addView(rowItem);
			}
			else {

				// The blank filler keeps the row count fixed and takes the key listener, so Left
				// and the single-page wrap still work on it.
				View rowItem = new View(channelRows.getContext());


				rowItem.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0, 1f));
				rowItem.setBackgroundResource(R.drawable.selector_program_container_focusable);
				rowItem.setFocusable(true);
				rowItem.setOnKeyListener(this);

				channelRows.addView(rowItem);
			}
		}


		layout.addView(timeView);
		layout.addView(channelRows);

		// The holder constructor tags layout with the holder, and isViewFromObject reads that tag
		// back.
		PageHolder holder = new PageHolder(layout, channelRows, timeView, pageIndex, position);
		this.holders.add(holder);

		return holder;
	}




	/**
	 * Invalid holders return POSITION_NONE so the pager destroys them; with a single page every
	 * holder sits at 0; otherwise the holder's position, possibly remapped by loadPage, is used.
	 */
	@Override
	public int getItemPosition(Object object) {
		if (!((PageHolder) object).valid) {
			return POSITION_NONE;
		}
		else if (pageCount == 1) return 0;
		else {
			return ((PageHolder)object).position;
		}
	}

	/**
	 * Detaches the page and clears its tags, listeners, logo images and each Program's rowView, so
	 * no view or listener outlives the page. It then drops the holder so the callbacks no longer
	 * touch it.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		PageHolder holder = (PageHolder) object;

		container.removeView(holder.container);

		holder.container.setTag(null);
		holder.container.removeAllViews();
		holder.container = null;

		for (int i = 0; i < holder.channelRows.getChildCount(); ++i) {

			View childView = holder.channelRows.getChildAt(i);
			ImageView logoView = childView.findViewById(R.id.channelLogo);
			Program channel = (Program) childView.getTag();

			if (logoView != null) {
				logoView.setImageBitmap(null);
			}

			if (channel != null) {

				channel.rowView = null;
			}

			childView.setOnKeyListener(null);
			childView.setOnClickListener(null);
			childView.setOnFocusChangeListener(null);
			childView.setTag(null);
		}

		holder.channelRows.removeAllViews();
		holder.channelRows = null;

		holder.timeView = null;




		this.holders.remove(holder);
	}

	@Override
	public void onChannelsLoaded(List<Program> channels, List<Program> radioChannels, List<Channel> groups) {

		handler.post(() -> {
			programs = radioChannels;
			// Example: 7 channels give ceil(7 / 6) = 2 pages, and the two wrap-around positions
			// make pageCount 4; 6 or fewer channels, including none, give a single page.
			pageCount = (int) Math.ceil((double) radioChannels.size() / (double) channelsPerPage);
			if (pageCount > 1){
				pageCount = pageCount + 2;
			}
			else {
				pageCount = 1;
			}
			// Every existing page is invalidated, so notifyDataSetChanged rebuilds all pages from
			// the new list.
			synchronized (holders){
				for (PageHolder holder : holders){
					holder.valid = false;
				}
			}
			notifyDataSetChanged();
		});
	}

	@Override
	public void onChannelUpdated(Program item) {

	}

	@Override
	public void onRecentChanged(List<Program> channels) {

	}

	/**
	 * Per-page state: the views the page is built from, its page index, its pager position
	 * (changed by loadPage at the wrap edges) and whether it is still valid.
	 */
	public class PageHolder {
		public boolean valid = true;
		public RelativeLayout container;
		public LinearLayout channelRows;
		public TextView timeView;
		public int pageIndex, position;

		private PageHolder(RelativeLayout container, LinearLayout channelRows, TextView timeView, int pageIndex, int position) {
			this.container = container;
			this.channelRows = channelRows;
			this.timeView = timeView;
			this.pageIndex = pageIndex;
			this.position = position;
			this.container.setTag(this);
		}
	}
}
