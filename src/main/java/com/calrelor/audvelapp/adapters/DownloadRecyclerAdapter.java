/*
 * Lists the download queue stored through TheHelper, with artwork, a cancel button for unfinished
 * files, and live progress for the file the DownloadService is currently fetching. The service
 * instance is obtained from DownloadService.getContext() and may be null; in that case a later
 * bind tries to obtain it again. A single shared Handler and Runnable poll the service once per
 * second for the row that is downloading. Whenever a file stops downloading or is cancelled, the
 * queue is reloaded and the whole list is redrawn.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.realms.FileDownloadRealm;
import com.calrelor.audvelapp.services.DownloadService;

import java.util.ArrayList;

public class DownloadRecyclerAdapter extends RecyclerView.Adapter<DownloadRecyclerAdapter.ViewHolder>
{

	Context                     context;
	ArrayList<FileDownloadRealm> downloads;
	/**
	 * May be null when the service is not running; onBindViewHolder tries to obtain it again when
	 * it finds it missing.
	 */
	DownloadService             downloadService;
	/**
	 * The Handler and Runnable are shared by all rows, so only one progress poll runs at a time,
	 * the one set up by the latest bind of a downloading row.
	 */
	Handler                     handler;
	Runnable                    runnable;


	public DownloadRecyclerAdapter(Context context)
	{
		this.context = context;

		downloads = TheHelper.getDownloadQueue(context);
		downloadService = (DownloadService) DownloadService.getContext();
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
		return new ViewHolder(v);
	}

	@Override public void onBindViewHolder(final ViewHolder holder, final int position)
	{
		final FileDownloadRealm fileDownloadRealm     = downloads.get(position);
		final int               status                = TheHelper.getFileStatus(context, fileDownloadRealm.getFileUrl());

		holder.title.setText(fileDownloadRealm.getEpisodeName());
		// This placeholder stays until the poll writes a percentage, or permanently for rows that
		// are not downloading.
		holder.progressText.setText("waiting...");

		String image = TheHelper.getEpisodeFromEnclosureUrl(context, fileDownloadRealm.getFileUrl()).getImage();

		if (image != null)
		{
			Glide.with(context)
				.load(image)
				.override(200, 200)
				.centerCrop()
				.into(holder.image);
		}

		// Any status other than STATUS_COMPLETED, including queued or failed files, shows the
		// cancel button.
		if (status != TheHelper.STATUS_COMPLETED)
		{
			holder.cancelButton.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.cancelButton.setVisibility(View.GONE);
		}

		holder.cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (downloadService != null)
				{
					TheHelper.removeDownload(context, fileDownloadRealm.getFileUrl());
					downloads = TheHelper.getDownloadQueue(context);

					// Uses the position captured at bind time, and treats row 0 as the download in
					// progress, so only cancelling that row sets the service's cancel flag.
					if (position == 0)
					{
						downloadService.setCancel(true);
					}

					notifyDataSetChanged();
				}
				else
				{
					TheHelper.removeDownload(context, fileDownloadRealm.getFileUrl());
					downloads = TheHelper.getDownloadQueue(context);
					notifyDataSetChanged();
				}
			}
		});

		if (downloadService != null)
		{
			final String fileUrl = fileDownloadRealm.getFileUrl();

			if (downloadService.isDownloadingUrl(fileUrl))
			{
				holder.progressBar.setIndeterminate(false);
				holder.progressBar.setMax(100);
				holder.progressBar.setProgress(0);

				// Stops the previous row's poll before starting a new one, so two rows never
				// update at once.
				if (handler != null && runnable != null)
				{
					handler.removeCallbacks(runnable);
				}

				handler = new Handler();
				runnable = new Runnable()
				{
					@Override
					public void run()
					{
						if (downloadService != null && downloadService.isDownloadingUrl(fileUrl))
						{
							// The bar's max was set to 100 above, so the service's progress value
							// is treated as a percentage.
							holder.progressBar.setProgress(downloadService.getProgress());
							holder.progressText.setText(downloadService.getProgress() + "% downloaded");
							// Reposts itself only while the URL downloads, or until replaced by a
							// later bind.
							handler.postDelayed(this, 1000);
						}
						else
						{
							// When the URL stops downloading, the queue is reloaded and the list
							// redrawn, which rebinds and may start a new poll; this one ends.
							downloads = TheHelper.getDownloadQueue(context);
							notifyDataSetChanged();
						}
					}
				};

				handler.post(runnable);
			}
			else
			{
				holder.progressBar.setIndeterminate(true);
			}
		}
		else
		{
			// Only the service reference is refreshed here; this row keeps its indeterminate-free
			// default until it is bound again.
			downloadService = (DownloadService) DownloadService.getContext();
		}
	}

	@Override
	public int getItemCount()
	{
		return downloads.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		ImageView image;
		TextView  title;
		TextView  progressText;
		ProgressBar progressBar;
		ImageView cancelButton;

		public ViewHolder(View itemView)
		{
			super(itemView);

			this.image          = (ImageView) itemView.findViewById(R.id.episodeImage);
			this.title          = (TextView) itemView.findViewById(R.id.episodeTitle);
			this.progressText   = (TextView) itemView.findViewById(R.id.progressText);
			this.progressBar    = (ProgressBar) itemView.findViewById(R.id.progressBar);
			this.cancelButton   = (ImageView) itemView.findViewById(R.id.cancelButton);
		}
	}
}
