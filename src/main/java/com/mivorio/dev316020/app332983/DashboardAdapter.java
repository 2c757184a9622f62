/*
 * Grid adapter for a dashboard whose rows come from parallel string-array resources of titles and
 * subtitles, with icons fetched by position through an IconLoader. getView reuses rows through a
 * DashboardViewHolder. It shows a cached icon at once, or else queues an IconRequest carrying an
 * ImageViewCallback and makes sure the loader's worker thread is running. While a load is pending,
 * the thumbnail's tag holds the row position. release recycles loader and array resources, and
 * refreshResources asks the loader to reload icons from a given Resources.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class DashboardAdapter extends BaseAdapter {
	protected final LayoutInflater inflater;
	private final Context context;
    protected int rowLayout;
	protected int thumbnailId;
	protected int titleId;
	protected int subtitleId;
    private String[] titles;
    private String[] subtitles;
    private TypedArray iconArray;
	private int secondaryColor;
    private IconLoader imageLoader = null;
    private Bitmap placeholder = null;

    public DashboardAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

		rowLayout = R.layout.mivorio_dashboard_buttongrid_row;
		thumbnailId = R.id.dashboard_thumbnail;
		titleId = R.id.dashboard_title;
		subtitleId = R.id.dashboard_subtitle;

        Resources resources = context.getResources();
        // Without resources, titles, subtitles and imageLoader stay null and only the fallback
        // color is set.
        if(resources != null) {
            titles = resources.getStringArray(R.array.activity_titles);
            subtitles = resources.getStringArray(R.array.activity_subtitles);

            imageLoader = new IconLoader(new LruDrawableCache(context), context);

			try {
				secondaryColor = resources.getColor(R.color.secondary_color);
				// Returning here skips the fallback assignment below; both the missing-color and
				// the null-resources paths fall through to it.
				return;
			} catch (Resources.NotFoundException ex) {
				// fall back to the default color below
			}
        }
		// Opaque ARGB fallback used when secondary_color is missing or no resources were
		// available.
		secondaryColor = 0xFF0084C1;
    }

	public final void release() {
		if(null != iconArray) {
			iconArray.recycle();
		}
		if(imageLoader != null){
			imageLoader.recycleArray();
		}
	}

	public final void refreshResources(Context context) {
		if(context != null &&
		   imageLoader != null) {
			Resources resources = context.getResources();
			if(resources != null) {
				imageLoader.reloadIcons(resources);
			}
		}
	}

	@Override public final int getCount() {
		// Row count follows the titles array; subtitles is indexed by the same position, so it
		// must be at least as long.
		return titles.length;
	}


	@Override public final Object getItem(int position) {
		return null;
	}

	/**
	 * Position serves as the id, and ids stay stable because the arrays are fixed after
	 * construction.
	 */
	@Override public final long getItemId(int position) {
		return position;
	}

    @Override public final boolean hasStableIds() {
		return true;
    }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null) {
			view = inflater.inflate(rowLayout, parent, false);
            if(view != null) {
                DashboardViewHolder holder = new DashboardViewHolder();
                holder.title = (TextView)view.findViewById(titleId);
                holder.subtitle = (TextView)view.findViewById(subtitleId);
                holder.thumbnail = (ImageView)view.findViewById(thumbnailId);
                view.setTag(holder);
            }
		}

		if(view != null) {
			DashboardViewHolder holder = (DashboardViewHolder)view.getTag();
			if(holder != null) {
                if(holder.thumbnail != null) {
					ImageViewCallback callback = new ImageViewCallback(holder.thumbnail, position);
					// The position tag is set before the cache lookup and cleared again only when
					// a cached icon is shown, so it stays on the view while a load is pending.
					holder.thumbnail
						  .setTag(position);

					// Use the cached icon if present, otherwise queue it for loading
					IconLoader loader = imageLoader;
					Drawable imageDrawable = null;
					// Position is the cache key; contains is checked before get, and a null from
					// get still counts as a miss.
					if(loader.cache.contains(position)) {
						imageDrawable = loader.cache.get(position);
					}
					if(imageDrawable == null) {
						IconRequest request = new IconRequest(loader);
						request.position = position;
						request.callback = callback;
						loader.queue.add(request);
						// A Thread can be started only once, so a terminated worker is replaced by
						// a new Thread running the same workerTask; a worker in any other state is
						// left as it is.
						if(loader.worker.getState() == Thread.State.NEW) {
							loader.worker.start();
						} else if(loader.worker.getState() == Thread.State.TERMINATED) {
							loader.worker = new Thread(loader.workerTask);
							loader.worker.start();
						}
					}
				
                    if(imageDrawable != null) {
						holder.thumbnail
							  .setImageDrawable(imageDrawable);
						holder.thumbnail
							  .setTag(null);
					} else {
						// Clears any icon left from a recycled row until the queued load delivers
						// one.
						holder.thumbnail
                              .setImageBitmap(null);
					}
                }

                if(holder.subtitle != null) {
                    String stext = subtitles[position];
                    holder.subtitle.setText(stext);
                    // An empty subtitle hides its view; VISIBLE must be set again because a
                    // recycled row may have been hidden for an earlier position.
                    if(stext.equals("")) {
                        holder.subtitle.setVisibility(View.GONE);
                    } else {
                        holder.subtitle.setVisibility(View.VISIBLE);
                    }
                }

                if(holder.title != null) {
                    holder.title.setText(titles[position]);
                }
            }
		}

		return view;
	}
}
