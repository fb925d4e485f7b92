/*
 * Checks the overlay views after the static calls that position and show them. The calls take
 * effect on the timer, so each step idles before its checks. assertShows compares a view's window
 * position, its visibility and the resource its background came from.
 */
package org.qtproject.example.kugamer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

/** The float button, its click marker and the key dots, applied by the 1 ms timer. */
public class OverlayTest extends AppTestBase {

    private static void assertShows(View view, int x, int y, int drawable) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(x + "," + y, lp.x + "," + lp.y);
        assertEquals(View.VISIBLE, view.getVisibility());
        // getCreatedFromResId tells which drawable resource the background was loaded from.
        assertEquals(drawable, shadowOf(view.getBackground()).getCreatedFromResId());
    }

    @Test
    public void floatButtonMovesAndIsHiddenOrShowsTheBackOrLolImage() {
        // The position is set first; mode 2 draws lol, 1 draws btn_back and 0 hides the button.
        MainActivity.set_float_window_xy(100, 200, 0);
        MainActivity.show_float_window(2);
        idle(2);
        assertShows(MainActivity.displayView, 100, 200, R.drawable.lol);
        MainActivity.show_float_window(1);
        idle(2);
        assertShows(MainActivity.displayView, 100, 200, R.drawable.btn_back);
        MainActivity.show_float_window(0);
        idle(2);
        assertEquals(View.INVISIBLE, MainActivity.displayView.getVisibility());

        // LOL, hidden, then back: the back image replaces the LOL image
        MainActivity.show_float_window(2);
        idle(2);
        MainActivity.show_float_window(0);
        idle(2);
        MainActivity.show_float_window(1);
        idle(2);
        assertShows(MainActivity.displayView, 100, 200, R.drawable.btn_back);
    }

    @Test
    public void clickShowsTheMarkerCentredOnTheButtonFor120Ticks() {
        MainActivity.set_float_window_xy(300, 400, 1);
        idle(60);
        // The marker's corner is the button point less 28 on each axis, so for 300,400 it lands at
        // 272,372.
        assertShows(MainActivity.s_btnLOLClick, 300 - 28, 400 - 28, R.drawable.lol_click);
        idle(300);
        assertEquals(View.INVISIBLE, MainActivity.s_btnLOLClick.getVisibility());
    }

    @Test
    public void countedDotsAreCentredOnTheirPointsWithTheirKeysAndTheRestHidden() {
        MainActivity.set_dot_info(0, 100, 200, 4);
        MainActivity.set_dot_info(1, 300, 400, 0xF9);
        MainActivity.set_dot_info(2, 500, 600, 50);
        // An index of DOT_CNT_MAX is past the last dot; the overlay count below shows it adds no
        // view.
        MainActivity.set_dot_info(MainActivity.DOT_CNT_MAX, 1, 1, 4);
        MainActivity.show_all_dot(1, 3);
        idle(2);
        // The three start-up overlays plus one view per dot: every dot is added, and those beyond
        // the count of 3 stay hidden.
        assertEquals(3 + MainActivity.DOT_CNT_MAX, m_app.overlays().size());
        // Dots are centred by taking 25 from each axis, so 100,200 gives 75,175.
        assertShows(MainActivity.s_arrDots[0], 75, 175, R.drawable.d_a);
        assertShows(MainActivity.s_arrDots[1], 275, 375, R.drawable.d_mousewheel);
        assertShows(MainActivity.s_arrDots[2], 475, 575, R.drawable.d_wave);
        for (int i = 3; i < MainActivity.DOT_CNT_MAX; ++i) {
            assertEquals(View.INVISIBLE, MainActivity.s_arrDots[i].getVisibility());
        }

        MainActivity.show_all_dot(0, 3);
        idle(2);
        for (View dot : MainActivity.s_arrDots) {
            assertEquals(View.INVISIBLE, dot.getVisibility());
        }
    }
}
