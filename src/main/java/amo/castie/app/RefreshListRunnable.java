/*
 * Updates the grid after the fragment's list changes: it notifies the adapter, focuses and
 * optionally animates the grid, and sets the selection. Then it refreshes the view, sends an empty
 * path to pathListener and fetches missing covers. It depends on the fragment's goingUp flag and
 * positionStack, which it pops when ascending.
 */
package amo.castie.app;

final class RefreshListRunnable implements Runnable {
    final MediaFragment fragment;

    RefreshListRunnable(final MediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.gridView.requestFocus();
        if (this.fragment.animationEnabled) {
            this.fragment.setLayoutAnim_slidedownfromtop(this.fragment.gridView, this.fragment.getActivity());
        }
        // For example, a new listing of 2 items selects index 1; a single item or an empty list
        // selects index 0.
        if (!this.fragment.goingUp || this.fragment.positionStack.isEmpty()) {
            if (this.fragment.mediaObjects.size() >= 3) {
                this.fragment.gridView.setSelection(2);
            } else if (this.fragment.mediaObjects.size() >= 2) {
                this.fragment.gridView.setSelection(1);
            } else {
                this.fragment.gridView.setSelection(0);
            }
        } else {
            // Restores the position saved for this level and removes it, keeping the stack in step
            // with repeated ascents.
            this.fragment.gridView.setSelection(this.fragment.positionStack.get(this.fragment.positionStack.size() - 1));
            this.fragment.positionStack.remove(this.fragment.positionStack.size() - 1);
        }
        this.fragment.refreshView(false);
        this.fragment.pathListener.OnPathChanged("");
        this.fragment.fetchMissingCovers();
    }
}
