/*
 * Refreshes the fragment's grid after its media list changes, in the same steps as
 * RefreshListRunnable. It notifies the adapter and focuses the grid, runs the slide-down animation
 * when enabled, then picks a selection and refreshes the view. Finally it reports an empty path to
 * the listener and starts fetching missing covers. It reads and pops the fragment's positionStack,
 * so it must run on the UI thread after mediaObjects is updated.
 */
package amo.castie.app;

final class RefreshListAltRunnable implements Runnable {
    final MediaFragment fragment;

    RefreshListAltRunnable(final MediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.gridView.requestFocus();
        if (this.fragment.animationEnabled) {
            this.fragment.setLayoutAnim_slidedownfromtop(this.fragment.gridView, this.fragment.getActivity());
        }
        // A fresh listing, or an ascent with no saved position, selects index 2 when there are at
        // least 3 items, index 1 with exactly 2, and index 0 otherwise.
        if (!this.fragment.goingUp || this.fragment.positionStack.isEmpty()) {
            if (this.fragment.mediaObjects.size() >= 3) {
                this.fragment.gridView.setSelection(2);
            } else if (this.fragment.mediaObjects.size() >= 2) {
                this.fragment.gridView.setSelection(1);
            } else {
                this.fragment.gridView.setSelection(0);
            }
        } else {
            // When going up, the last saved position is restored and then popped, so the next
            // ascent uses the entry below it.
            this.fragment.gridView.setSelection(this.fragment.positionStack.get(this.fragment.positionStack.size() - 1));
            this.fragment.positionStack.remove(this.fragment.positionStack.size() - 1);
        }
        this.fragment.refreshView(false);
        this.fragment.pathListener.OnPathChanged("");
        this.fragment.fetchMissingCovers();
    }
}
