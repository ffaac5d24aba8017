/*
 * Refreshes the fragment's grid like RefreshListRunnable, but reports the path of currentSmbFile
 * to pathListener instead of an empty string. The adapter is notified, the grid is focused and
 * optionally animated, and a selection is chosen. Then the view is refreshed and missing covers
 * are fetched. currentSmbFile must be set before this runs.
 */
package amo.castie.app;

final class RefreshListWithPathRunnable implements Runnable {
    final MediaFragment fragment;

    RefreshListWithPathRunnable(final MediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.gridView.requestFocus();
        if (this.fragment.animationEnabled) {
            this.fragment.setLayoutAnim_slidedownfromtop(this.fragment.gridView, this.fragment.getActivity());
        }
        // Without an ascent to restore, selection goes to index 2, 1 or 0 depending on whether the
        // list holds at least 3, exactly 2, or fewer items.
        if (!this.fragment.goingUp || this.fragment.positionStack.isEmpty()) {
            if (this.fragment.mediaObjects.size() >= 3) {
                this.fragment.gridView.setSelection(2);
            } else if (this.fragment.mediaObjects.size() >= 2) {
                this.fragment.gridView.setSelection(1);
            } else {
                this.fragment.gridView.setSelection(0);
            }
        } else {
            this.fragment.gridView.setSelection(this.fragment.positionStack.get(this.fragment.positionStack.size() - 1));
            this.fragment.positionStack.remove(this.fragment.positionStack.size() - 1);
        }
        this.fragment.refreshView(false);
        // Reports the current samba location so listeners can display it.
        this.fragment.pathListener.OnPathChanged(this.fragment.currentSmbFile.getPath());
        this.fragment.fetchMissingCovers();
    }
}
