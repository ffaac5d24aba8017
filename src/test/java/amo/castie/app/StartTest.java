package amo.castie.app;

import static org.junit.Assert.*;

import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndShowsMainScreen() {
        CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(gui.getFragmentManager().findFragmentByTag("4"));
    }
}
