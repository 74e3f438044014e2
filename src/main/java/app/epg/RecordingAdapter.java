/*
 * Builds the recording grid by loading pages from the API as the user scrolls. The ScrollListener
 * calls loadPage near the bottom, and loadPage starts a PageLoader thread. That thread takes
 * loadLock, skips the request when enough is already loaded, and otherwise asks for records from
 * the current list size. The response is parsed on the callback thread, while each insertion and
 * the lock release are posted through mainHandler, so the list only changes there. Holders open
 * the synopsis on click, show the channel list on D-pad left at a row start, and offer removal on
 * long press when no channel filter is set.
 */
package app.epg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.teltania.iptv.R;
import app.player.VideoFragment;
import app.channel.ApiClient;
import app.config.remote.RemoteConfig;
import app.epg.model2.Program;
import app.epg.model.RecordedProgram;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grade de gravações, carregada página por página.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public final VideoFragment host;
	public final Context context;
	/**
	 * Bound to the looper of the thread that builds the adapter; every change to recordings is
	 * posted through it.
	 */
	public final Handler mainHandler = new Handler();
	// Lista de gravações na tela
	public List<RecordedProgram> recordings = new ArrayList<>();
	// O total de gravações deste canal.
	public int totalCount = -1;
	// Lock para não iniciar um request de página enquanto o anterior não foi respondido
	public final Semaphore loadLock = new Semaphore(1);
	// Canal ao qual está filtrado (opcional)
	public Program channel;

	/**
	 * Threads que carregam as gravações gradativamente ao receberem um sinal do {@link ScrollListener}
	 */
	public static class PageLoader extends Thread {

		/**
		 * Only used to decide whether a load is still needed; the request itself starts from the
		 * current list size.
		 */
		public final int offset;
		public final WeakReference<RecordingAdapter> adapter;

		public PageLoader(RecordingAdapter adapter, int offset) {
			this.adapter = new WeakReference<>(adapter);
			this.offset = offset;
		}

		public void run() {
			try {
				adapter.get().loadLock.acquire();
			} catch (InterruptedException e) {  }
			// With the total known, a run does nothing when 20 items past the offset are already
			// loaded, or when everything is loaded. For example, offset 30 with 60 loaded gives 60
			// >= 50, so it skips. The permit is released here because no response will release it.
			if (adapter.get().totalCount != -1 && (adapter.get().recordings.size() >= offset + 20 || adapter.get().recordings.size() >= adapter.get().totalCount)) {
				adapter.get().loadLock.release();
				return;
			}
			final int start = adapter.get().recordings.size();
			final ApiClient.Request request = adapter.get().host.host.getApiClient().newRequest(RemoteConfig.LIST_RECORDINGS);
			// Sends 0 as the channel id when the grid is not filtered.
			request.addParam("channelId", adapter.get().channel != null ? adapter.get().channel.id : 0);
			request.addParam("offset", start);
			// Rounds the page up to the next multiple of 20. Start 45 asks for 15 and ends at 60,
			// while start 40 asks for a full 20.
			request.addParam("count", 20 - (start % 20));
			// The permit stays held until onLoadResponse posts its release.
			request.sendAsync(this::onLoadResponse);
		}

		public final void onLoadResponse(final JSONObject response) {
			try {
				if (response != null && "success".equals(response.getString("status"))) {
					JSONArray records = response.getJSONArray("records");
					for (int i = 0; i < records.length(); i++) {
						final JSONObject record = records.getJSONObject(i);
						// Resolves each record's channel id through the loader so that the grid
						// can show that channel's logo.
						final RecordedProgram recorded = new RecordedProgram(adapter.get().host.host.getChannelLoader().findChannelById(record.getInt("channelId")),
								record.getString("id"), record.getLong("start"), record.getLong("end"), record.getString("title"),
								record.getString("titleComplement"), record.getString("rating"), record.getString("iconUrl"),
								record.getLong("position"));
						// Each record is posted separately, so items appear one by one in the
						// order they arrived.
						adapter.get().mainHandler.post(() -> {
							adapter.get().recordings.add(recorded);
							adapter.get().notifyItemInserted(adapter.get().recordings.size() - 1);
						});
					}
					// Once set, the total lets the skip check in run stop further requests at the
					// end of the list.
					adapter.get().totalCount = response.getJSONObject("data").getInt("total");
				}
			} catch (JSONException ex) {  }
			// Released on every path, including a failed or null response, so the next scroll can
			// start another load.
			// Posted after the insertions, so the next page starts at the size they leave.
			adapter.get().mainHandler.post(adapter.get().loadLock::release);
		}
	}

	/**
	 * Scroll listener to trigger the page load.
	 */
	public static class ScrollListener extends RecyclerView.OnScrollListener {

		public final WeakReference<RecordingAdapter> adapter;
		public final WeakReference<GridLayoutManager> layoutManager;

		public ScrollListener(RecordingAdapter adapter, GridLayoutManager layoutManager) {
			this.adapter = new WeakReference<>(adapter);
			this.layoutManager = new WeakReference<>(layoutManager);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Called on every scroll event; extra calls start threads that wait on loadLock and
			// then return through the skip check.
			int visibleCount = layoutManager.get().getChildCount();
			int total = layoutManager.get().getItemCount();
			int firstVisible = layoutManager.get().findFirstVisibleItemPosition();
			// Triggers within 4 items of the end. With 20 items, first visible 12 and 8 visible,
			// 24 >= 20 loads with offset 20. A first-visible value of -1 means no item is shown,
			// and that case is skipped.
			if ((visibleCount + firstVisible + 4) >= total && firstVisible >= 0) {
				// near the bottom
				adapter.get().loadPage(visibleCount + firstVisible);
			}
		}
	}

	/**
	 * Cada elemento da grade de gravações.
	 */
	public static class RecordingHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener, View.OnLongClickListener {

		public final WeakReference<RecordingAdapter> adapter;

		public final WeakReference<ImageView> ageView;
		public final WeakReference<TextView> titleView;
		public final WeakReference<ImageView> iconView;
		public final WeakReference<ImageView> backgroundView;
		public final WeakReference<ProgressBar> progressBar;

		/**
		 * Set on bind and read by the click, key and long-press handlers.
		 */
		public RecordedProgram recording;

		public RecordingHolder(RecordingAdapter adapter, final View itemView) {
			super(itemView);
			this.adapter = new WeakReference<>(adapter);
			ageView = new WeakReference<>(itemView.findViewById(R.id.recordingAge));
			titleView = new WeakReference<>(itemView.findViewById(R.id.recordingTitle));
			iconView = new WeakReference<>(itemView.findViewById(R.id.recordingIcon));
			backgroundView = new WeakReference<>(itemView.findViewById(R.id.recordingBackground));
			progressBar = new WeakReference<>(itemView.findViewById(R.id.recordingProgressBar));
			itemView.setOnFocusChangeListener(this);
			itemView.setOnClickListener(this);
			itemView.setOnKeyListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			adapter.get().host.synopsisPresenter.show(recording);
		}

		@Override
		public void onFocusChange(View view, boolean focused) {
			final Animation animation = AnimationUtils.loadAnimation(adapter.get().context, focused ? R.anim.scale_in_recording : R.anim.scale_out_recording);
			view.findViewById(R.id.recordingPane).startAnimation(animation);
			// Fill-after keeps the pane at the animation's end scale instead of snapping back.
			animation.setFillAfter(true);
		}

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				// Treats indexes that are multiples of 4 as the left edge of a row. A recording
				// missing from the list gives -1, and -1 % 4 is -1, so it never opens the list.
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && adapter.get().recordings.indexOf(recording) % 4 == 0) {
					adapter.get().host.showRecordingChannelList();
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onLongClick(View view) {
			// Removal is offered only in the unfiltered grid; elsewhere false leaves the long
			// press unconsumed.
			if (adapter.get().channel == null) {
				final AlertDialog dialog = new AlertDialog.Builder(adapter.get().context).setMessage(R.string.remove_confirmation).setPositiveButton(R.string.ok, (dialogInterface, i) -> {
					// Captures the recording at confirm time, since the holder may be rebound to
					// another item before the response comes back.
					final RecordedProgram removed = recording;
					final ApiClient.Request request = adapter.get().host.host.getApiClient().newRequest(RemoteConfig.REMOVE_RECORDING);
					request.addParam("recordingId", recording.recordingId);
					request.sendAsync(response -> onRemoveResponse(response, removed));
				}).setNegativeButton(R.string.cancel, null).create();
				dialog.show();
				// Focus starts on Cancel, so a stray press does not confirm the removal.
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
				return true;
			}
			return false;
		}

		public final void onRemoveResponse(final JSONObject response, final RecordedProgram removed) {
			try {
				if (response != null && "success".equals(response.getString("status"))) {
					adapter.get().mainHandler.post(() -> {
						// Searches by object when the response arrives, because positions may have
						// shifted; -1 means the item is already gone and nothing changes.
						final int index = adapter.get().recordings.indexOf(removed);
						if (index > -1) {
							adapter.get().recordings.remove(index);
							adapter.get().notifyItemRemoved(index);
						}
					});
				}
			} catch (JSONException ex) {  }
		}
	}

	/**
	 * Dispara o PageLoader
	 */
	public final void loadPage(final int offset) {
		// Starts one thread per call; loadLock makes the threads run their requests one at a time.
		new PageLoader(this, offset).start();
	}

	/**
	 * Constructor.
	 */
	public RecordingAdapter(VideoFragment host) {
		this.host = host;
		this.context = host.getContext();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RecordingHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A position maps straight to an index in recordings.
		final RecordedProgram recorded = recordings.get(position);
		if (recorded != null) {
			final RecordingHolder recordingHolder = (RecordingHolder)holder;
			recordingHolder.recording = recorded;
			if (channel == null) {
				recordingHolder.progressBar.get().setVisibility(View.VISIBLE);
				// The bar spans the recording's length: start 1000 and end 4600 give max 3600, so
				// a position of 1800 shows half. Both values are cast to int.
				recordingHolder.progressBar.get().setMax((int)(recorded.endTime - recorded.startTime));
				recordingHolder.progressBar.get().setProgress((int)recorded.position);
			} else {
				recordingHolder.progressBar.get().setVisibility(View.GONE);
			}
			// The channel logo is a placeholder behind the icon; it is hidden once Glide delivers
			// the icon.
			recordingHolder.backgroundView.get().setImageURI(host.host.getChannelLoader().getLogoUri(recorded.channel));
			recordingHolder.backgroundView.get().setVisibility(View.VISIBLE);
			// Looks up a drawable named icon_rating_ plus the lowercased label; getIdentifier
			// yields 0 when no drawable has that name.
			recordingHolder.ageView.get().setImageResource(context.getResources().getIdentifier("icon_rating_" + recorded.ageRatingLabel.toLowerCase(), "drawable", context.getPackageName()));
			// Parental control swaps the title for a restricted label; the icon and logo are still
			// shown.
			recordingHolder.titleView.get().setText(host.host.parentalControl().isAllowed(recorded) ? recorded.title :  host.getString(R.string.program_restricted));
			if (recorded.iconUrl != null) {
				Glide.with(host.getActivity()).load(recorded.iconUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						recordingHolder.backgroundView.get().setVisibility(View.GONE);
						// Returning false lets Glide still put the drawable into the view; on
						// failure the logo placeholder stays visible.
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}
				}).into(recordingHolder.iconView.get());
			} else {
				// A reused item drops the icon of the recording it showed before.
				Glide.with(host.getActivity()).clear(recordingHolder.iconView.get());
			}
		}
	}

	/**
	 * Redesenha a grade depois que a lista de gravações foi trocada.
	 */
	public void resetRecordings() {
		// Redraws everything but leaves totalCount, channel and loadLock as they are.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Counts only loaded recordings; there is no extra loading row.
		return recordings.size();
	}
}
