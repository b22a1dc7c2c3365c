// Stand-in for Skeleton (com.ethanhua.skeleton, loading placeholders, not served): a placeholder
// that can be shown and hidden again.
package com.ethanhua.skeleton;

public interface SkeletonScreen {
    void show();

    void hide();
}
