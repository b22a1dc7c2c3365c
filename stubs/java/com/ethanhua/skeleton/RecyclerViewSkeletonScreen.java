// Stand-in for Skeleton (com.ethanhua.skeleton, loading placeholders, not served): while shown,
// the RecyclerView lists plain placeholder rows (the given layout, unbound) in place of the real
// adapter; hide() puts the real adapter back. No shimmer animation is drawn.
package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewSkeletonScreen implements SkeletonScreen {
    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter<?> actualAdapter;
    private final PlaceholderAdapter placeholderAdapter;
    private boolean shown;

    private RecyclerViewSkeletonScreen(Builder builder) {
        this.recyclerView = builder.recyclerView;
        this.actualAdapter = builder.actualAdapter;
        this.placeholderAdapter = new PlaceholderAdapter(builder.itemLayout, builder.itemCount);
    }

    @Override
    public void show() {
        // A second show, or a hide before any show, does nothing here; the library sets the
        // adapter again on every call.
        if (shown) return;
        shown = true;
        recyclerView.setAdapter(placeholderAdapter);
    }

    @Override
    public void hide() {
        if (!shown) return;
        shown = false;
        recyclerView.setAdapter(actualAdapter);
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private RecyclerView.Adapter<?> actualAdapter;
        private int itemLayout;
        private int itemCount = 10;

        public Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /** The real adapter, put back by hide(). */
        public Builder adapter(RecyclerView.Adapter<?> adapter) {
            this.actualAdapter = adapter;
            return this;
        }

        /** Accepted; this stand-in draws no shimmer. */
        public Builder shimmer(boolean shimmer) {
            return this;
        }

        /** Accepted; this stand-in draws no shimmer. */
        public Builder angle(int angle) {
            return this;
        }

        /** The placeholder row layout. */
        public Builder load(@LayoutRes int itemLayout) {
            this.itemLayout = itemLayout;
            return this;
        }

        public RecyclerViewSkeletonScreen show() {
            RecyclerViewSkeletonScreen screen = new RecyclerViewSkeletonScreen(this);
            screen.show();
            return screen;
        }
    }

    private static class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int itemLayout;
        private final int itemCount;

        PlaceholderAdapter(int itemLayout, int itemCount) {
            this.itemLayout = itemLayout;
            this.itemCount = itemCount;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }
    }
}
