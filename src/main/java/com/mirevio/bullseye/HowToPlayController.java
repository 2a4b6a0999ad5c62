/*
 * Shows a full-screen how-to-play overlay on top of an activity, with three tabs of help text.
 * showHowToPlayPressed inflates the overlay and resets it to the first page. sectionSelected
 * changes the page and redraws the tabs through setupHowToPlay, and closeHowToPlayPressed removes
 * the overlay. Every method except the constructor and overrideFonts uses m_HowToPlayPopup, so the
 * overlay must be shown before the others run.
 */
package com.mirevio.bullseye;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HowToPlayController {
    View m_HowToPlayPopup;
    /**
     * 0 is one player, 1 is online two-player, and any other value means pass-and-play.
     */
    int m_HowToPlayPage;
    protected static Typeface k_MainFont;

    /**
     * The activity argument is not used. The font is copied from MenuActivity only while
     * k_MainFont is still null.
     */
    public HowToPlayController(Activity activity)
    {
        if(k_MainFont == null) {
            k_MainFont = MenuActivity.k_MainFont;
        }
    }

    void setupHowToPlay()
    {
        Button onePlayer = (Button)m_HowToPlayPopup.findViewById(R.id.onePlayer);
        Button twoPlayer = (Button)m_HowToPlayPopup.findViewById(R.id.twoPlayerOnline);
        Button twoPlayerPassPlay = (Button)m_HowToPlayPopup.findViewById(R.id.twoPlayerPassPlay);
        TextView helpText = (TextView)m_HowToPlayPopup.findViewById(R.id.helpText);

        // The selected tab turns yellow and the other two grey, and the help text for that page is
        // loaded.
        if (m_HowToPlayPage == 0)
        {
            onePlayer.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.yellow));
            twoPlayer.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.grey));
            twoPlayerPassPlay.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.grey));
            helpText.setText(m_HowToPlayPopup.getResources().getText(R.string.help_oneplayer));
        }
        else if (m_HowToPlayPage == 1)
        {
            onePlayer.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.grey));
            twoPlayer.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.yellow));
            twoPlayerPassPlay.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.grey));
            helpText.setText(m_HowToPlayPopup.getResources().getText(R.string.help_twoplayer));
        }
        else
        {
            onePlayer.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.grey));
            twoPlayer.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.grey));
            twoPlayerPassPlay.setTextColor(m_HowToPlayPopup.getResources().getColor(R.color.yellow));
            helpText.setText(m_HowToPlayPopup.getResources().getText(R.string.help_twoplayerpassplay));
        }
    }

    public void sectionSelected(View view) {
        // Views are matched by identity against the overlay's own buttons, so any view other than
        // the first two selects page 2.
        if (view == m_HowToPlayPopup.findViewById(R.id.onePlayer))
        {
            m_HowToPlayPage = 0;
        }
        else if (view ==  m_HowToPlayPopup.findViewById(R.id.twoPlayerOnline))
        {
            m_HowToPlayPage = 1;
        }
        else
        {
            m_HowToPlayPage = 2;
        }
        setupHowToPlay();
    }

    /**
     * Walks the view tree recursively and applies the font to each TextView leaf. Any exception is
     * printed and the remaining views are skipped.
     */
    public static void overrideFonts(final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView ) {
                ((TextView) v).setTypeface(k_MainFont);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showHowToPlayPressed(Activity activity)
    {
        // Inflating with a null parent means the inflated root gets no layout params, so
        // MATCH_PARENT params are set by hand before the overlay is added to the content view.
        m_HowToPlayPopup = activity.getLayoutInflater().inflate(R.layout.howtoplay, null);
        overrideFonts(m_HowToPlayPopup);

        ViewGroup root = (ViewGroup)activity.findViewById(android.R.id.content);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        m_HowToPlayPopup.setLayoutParams(layoutParams);
        root.addView(m_HowToPlayPopup);

        m_HowToPlayPage = 0;
        setupHowToPlay();

    }

    public void closeHowToPlayPressed(View view)
    {
        // The overlay is detached and the field cleared, so pressing close again does nothing.
        if (m_HowToPlayPopup != null)
        {
            ViewGroup parent = (ViewGroup)m_HowToPlayPopup.getParent();
            parent.removeView(m_HowToPlayPopup);
            m_HowToPlayPopup = null;
        }
    }
}
