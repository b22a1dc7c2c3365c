/*
 * Switches between two modes from its own state: with a non-empty camera list every row is a
 * camera row; otherwise there is one loading row while loading is true and no rows when it is
 * false. setCameras and setLoading each redraw the whole list, and the list given to setCameras is
 * kept by reference, not copied. A tap hands the bound CameraInfo to the listener, and posters
 * load through Picasso with a placeholder.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * Camera list of the multi-view picker sheet: one row per camera (poster and name); a tap reports
 * the camera. While loading with no cameras yet, a single loading row is shown.
 */
public class MultiViewCamerasAdapter extends RecyclerView.Adapter<MultiViewCamerasAdapter.ViewHolder> {
    private static final int LOADING = 0;
    private static final int CAMERA = 1;

    /**
     * Held by reference, so changes the caller makes to its list show at the next redraw.
     */
    private List<CameraInfo> cameras;
    private boolean loading = false;
    private final OnItemClickListener listener;

    public MultiViewCamerasAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setCameras(List<CameraInfo> cameras) {
        this.cameras = cameras;
        notifyDataSetChanged();
    }

    /**
     * Only matters while there are no cameras; once cameras are set, the rows ignore this flag.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    private boolean hasCameras() {
        return cameras != null && !cameras.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, because the mode depends on the list, not on the
        // position.
        return hasCameras() ? CAMERA : LOADING;
    }

    @Override
    public int getItemCount() {
        if (hasCameras()) {
            return cameras.size();
        }
        // Without cameras only the loading row can be shown, and only while loading.
        return loading ? 1 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder looks up the camera ids in either layout; the loading row's fields are never
        // touched, because onBindViewHolder returns early for it.
        int layout = viewType == LOADING ? R.layout.multi_view_loading_items : R.layout.multi_view_camera_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The loading row keeps its layout as inflated.
        if (!hasCameras() || position >= cameras.size()) {
            return;
        }
        // The click handler captures this CameraInfo, not the position, so it reports the camera
        // that was bound.
        CameraInfo camera = cameras.get(position);
        holder.container.setOnClickListener(v -> {
            // The listener may be null, in which case taps do nothing.
            if (listener != null) {
                listener.onClick(camera);
            }
        });
        holder.cameraName.setText(camera.getName());

        String posterUrl = camera.getPosterURL();
        // Picasso refuses an empty path, so cameras without a poster get the placeholder.
        if (posterUrl != null && !posterUrl.isEmpty()) {
            Picasso.get().load(posterUrl)
                    .placeholder(R.drawable.placeholder)
                    .into(holder.cameraThumb);
        } else {
            // A recycled view may still have a poster request running for an earlier camera;
            // cancelling it keeps that poster from landing on this row over the placeholder.
            Picasso.get().cancelRequest(holder.cameraThumb);
            holder.cameraThumb.setImageResource(R.drawable.placeholder);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView cameraThumb;
        TextView cameraName;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.multi_view_camera_item_container);
            cameraThumb = itemView.findViewById(R.id.multi_view_camera_thumb);
            cameraName = itemView.findViewById(R.id.multi_view_camera_name);
        }
    }

    public interface OnItemClickListener {
        void onClick(CameraInfo camera);
    }
}
