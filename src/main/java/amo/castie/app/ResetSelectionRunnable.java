/*
 * Moves the fragment's grid back to the top by selecting the first item and scrolling the view to
 * its origin.
 */
package amo.castie.app;

final class ResetSelectionRunnable implements Runnable {
    final MediaFragment fragment;

    ResetSelectionRunnable(final MediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.gridView.setSelection(0);
        this.fragment.gridView.scrollTo(0, 0);
    }
}
