/*
 * Runs a five-reel, three-row slot machine screen: the player picks a per-line bet and how many of
 * nine paylines to play, and a spin takes bet times lines from the balance in Stat and starts the
 * reels through RollController. When the reels stop, onSpinEnd scores each played line, credits
 * winnings and any level award, and refreshes the counters. A DrawArea overlay over the reel area
 * draws the lines in linesToDraw, which holds either a preview of the played lines or, after a
 * spin, only the winning ones. The spin toggle is disabled from the start of a spin until the
 * reels reach full speed, and from a stop request until they end.
 */
package com.zalriza.slot_machine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalriza.slot_machine.fragment.InsufficientDialog;
import com.zalriza.slot_machine.fragment.LevelDialog;
import com.zalriza.slot_machine.fragment.MenuDialog;
import com.zalriza.slot_machine.helper.GAEventsHelper;
import com.zalriza.slot_machine.helper.RollController;
import com.zalriza.slot_machine.helper.RollControllerListener;
import com.zalriza.slot_machine.helper.SoundManager;
import com.zalriza.slot_machine.model.Stat;
import com.zalriza.slot_machine.view.Roller;
import com.zalriza.slotto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own buttons and, as RollControllerListener, to the reel controller's speed and
 * stop callbacks.
 */
public class SlotActivity extends BillingActivity implements View.OnClickListener, RollControllerListener {

    /**
     * Rows visible per reel; also used to split the overlay height into row bands.
     */
    public static final int CELLS_COUNT_Y = 3;
    private static final int CELLS_COUNT_X = 5;
    /**
     * Number of paylines; LINES and COLORS each hold one entry per line, so all three must change
     * together.
     */
    private static final int LINES_TOTAL = 9;
    /**
     * Each row is a payline: entry j is the row (0 at the top, as getCenterCellY places it) the
     * line passes through on reel j. Lines are played in this order, so choosing three lines plays
     * the first three rows.
     */
    private static final int[][] LINES = {
        {1, 1, 1, 1, 1},
        {0, 0, 0, 0, 0},
        {2, 2, 2, 2, 2},
        {0, 1, 2, 1, 0},
        {2, 1, 0, 1, 2},
        {1, 0, 0, 0, 1},
        {1, 2, 2, 2, 1},
        {0, 0, 1, 2, 2},
        {2, 2, 1, 0, 0},
    };

    /**
     * Coins credited per user in payForUsers.
     */
    private static final int COINS_FOR_USER = 20;
    /**
     * Options menu item ids, matched in onOptionsItemSelected.
     */
    private static final int ID_ASK = 0;
    private static final int ID_SHARE = 1;
    private static final int ID_BUY = 2;
    private static final int ID_SILENT = 3;
    private static final String LOG_TAG = "slot_activity";
    /**
     * Per-line bet choices, selected by betId.
     */
    private static final int[] BETS = {1, 2, 5};
    /**
     * Payout multipliers indexed by how many cells of a line show the same symbol, 0 to 5; fewer
     * than two matches pay nothing, five pay ten times the line bet.
     */
    private static final float[] FACTORS = {0, 0, 0.5f, 1.25f, 2.5f, 10};

    /**
     * Line colours, indexed by payline number.
     */
    private static final int[] COLORS = {
        R.color.line_1,
        R.color.line_2,
        R.color.line_3,
        R.color.line_4,
        R.color.line_5,
        R.color.line_6,
        R.color.line_7,
        R.color.line_8,
        R.color.line_9,
    };

    private ImageButton btnMenu;
    private ImageButton btnOk;
    private ImageButton btnAdd;
    private ToggleButton btnSpin;
    private Button btnMaxBet;
    private Button btnLines;
    private Button btnBet;

    private TextView txtSum;
    private TextView txtWin;
    private TextView txtBet;
    private TextView txtLines;
    private TextView txtMaxBet;

    private TextView txtExp;
    private ProgressBar progressExp;

    private int lines = 1;
    /**
     * Largest possible stake, 5 per line times 9 lines = 45; only shown in txtMaxBet.
     */
    private int maxBet = BETS[BETS.length - 1] * LINES_TOTAL;

    private int betId;
    private Roller[] rollers;
    /**
     * Payline indexes the overlay draws; cleared at spin start and refilled with winning lines in
     * onSpinEnd, or with the played lines in updateLines.
     */
    private List<Integer> linesToDraw;
    private Stat stat;
    private DrawArea lineArea;
    private Paint paint;
    private RollController controller;
    private SoundManager sounds;
    /**
     * Line count captured when the spin starts, so changing lines while the reels turn doesn't
     * change which lines are scored.
     */
    private int linesPlayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sounds = new SoundManager(this);
        betId = 0;
        // Balance, experience and level are loaded here and saved again in onPause.
        stat = Stat.loadStat(this);
        linesToDraw = new ArrayList<>();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.help_line_width));

        setContentView(R.layout.activity_slot);

        btnSpin = (ToggleButton) findViewById(R.id.btn_spin);
        btnBet = (Button) findViewById(R.id.btn_bet);
        btnMaxBet = (Button) findViewById(R.id.btn_max);
        btnLines = (Button) findViewById(R.id.btn_lines);

        btnMenu = (ImageButton) findViewById(R.id.btn_menu);
        btnOk = (ImageButton) findViewById(R.id.btn_ok);
        btnAdd = (ImageButton) findViewById(R.id.btn_add);

        txtSum = (TextView) findViewById(R.id.txt_sum);
        txtBet = (TextView) findViewById(R.id.txt_bet);
        txtMaxBet = (TextView) findViewById(R.id.txt_max);
        txtLines = (TextView) findViewById(R.id.txt_lines);

        txtWin = (TextView) findViewById(R.id.txt_win);
        txtExp = (TextView) findViewById(R.id.txt_exp);
        progressExp = (ProgressBar) findViewById(R.id.progress_exp);

        btnSpin.setOnClickListener(this);
        btnBet.setOnClickListener(this);
        btnMaxBet.setOnClickListener(this);
        btnLines.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnAdd.setOnClickListener(this);

        txtMaxBet.setText(Integer.toString(maxBet));

        updateExp();
        updateSum();
        txtBet.setText(Integer.toString(BETS[betId]));

        // Hides btnOk when isOkAuthorized reports true; onSuccess also hides it.
        if (isOkAuthorized()) {
            btnOk.setVisibility(View.GONE);
        }

        // onSpinEnd treats ids[j] as the column for LINES position j, with one entry per row.
        rollers = new Roller[]{
            (Roller) findViewById(R.id.roller1),
            (Roller) findViewById(R.id.roller2),
            (Roller) findViewById(R.id.roller3),
            (Roller) findViewById(R.id.roller4),
            (Roller) findViewById(R.id.roller5)
        };
        controller = new RollController();

        controller.addRollers(rollers);
        controller.addListener(this);

        // Built after setContentView and after controller exists: init looks up R.id.content, and
        // updateLines below only fills linesToDraw when controller is non-null.
        lineArea = new DrawArea(this);
        lineArea.init();
        lineArea.bringToFront();
        updateLines();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists balance and progress each time the screen is paused.
        stat.save(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, ID_ASK, Menu.NONE, R.string.ask_for_help);
        menu.add(Menu.NONE, ID_SHARE, Menu.NONE, R.string.share);
        menu.add(Menu.NONE, ID_BUY, Menu.NONE, R.string.buy_coins);
        // The label names the action the item will perform.
        if (sounds.isSilent()) {
            menu.add(Menu.NONE, ID_SILENT, Menu.NONE, R.string.enable_sounds);
        } else {
            menu.add(Menu.NONE, ID_SILENT, Menu.NONE, R.string.disable_sounds);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_ASK:
                requestHelp();
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_ASK);
                break;
            case ID_SHARE:
                share();
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_SHARE);
                break;
            case ID_BUY:
                PurchaseDialog.show(this);
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_BUY);
                break;
            case ID_SILENT:
                sounds.setSilent(!sounds.isSilent());
                // Rebuilds the menu so the sound item's label matches the new state.
                supportInvalidateOptionsMenu();
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_SILENT, sounds.isSilent() ? 1L : 0L);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                // The hardware menu key opens the same dialog as btnMenu; the event still goes on
                // to super.
                MenuDialog.show(this);
                break;
        }

        return super.onKeyDown(keycode, e);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                PurchaseDialog.show(this);
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_ADD);
                break;

            case R.id.btn_ok:
                authorizeOk();
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_OK);
                break;

            case R.id.btn_menu:
                MenuDialog.show(this);
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_MENU);
                break;

            case R.id.btn_lines:
                nextLine();
                updateLines();
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_LINES);
                break;

            case R.id.btn_bet:
                nextBet();
                updateBet();
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_BET);
                break;

            case R.id.btn_max:
                // Sets both the top per-line bet and all nine lines, but does not start a spin.
                betId = BETS.length - 1;
                lines = LINES_TOTAL;
                sounds.playBetUp();
                updateBet();
                updateLines();
                GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_MAX_BET);
                break;

            case R.id.btn_spin:
                // The toggle was just checked and the reels are idle: try to start a spin.
                if (btnSpin.isChecked() && !controller.isRotating()) {
                    // Bet and line count are fixed for this spin, so changes made while the reels
                    // turn don't affect scoring.
                    betPlayed = BETS[betId];
                    linesPlayed = lines;

                    // Stake is per-line bet times lines, e.g. bet 2 on 5 lines costs 10; the spin
                    // only starts if the balance stays at zero or above.
                    int bet = BETS[betId] * lines;
                    if (stat.getSum() - bet >= 0) {
                        stat.decSum(bet);
                        updateSum();

                        // Old lines are cleared so the overlay stays empty until onSpinEnd adds
                        // winning lines.
                        linesToDraw.clear();
                        lineArea.invalidate();

                        controller.rotateDefault();
                        sounds.playSpin();
                        // Disabled until onReachMaxSpeed, so the spin can't be stopped before the
                        // reels are up to speed.
                        btnSpin.setEnabled(false);
                    } else {
                        InsufficientDialog.show(this);
                        // Unchecks the toggle so it doesn't stay pressed when no spin started.
                        btnSpin.setChecked(false);
                    }
                    
                    GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_SPIN, 1L);
                } else if (!btnSpin.isChecked() && controller.isRotating()) {
                    controller.stopSlowly();
                    btnSpin.setEnabled(false);
                    GAEventsHelper.eventBtnPressed(this, GAEventsHelper.BTN_SPIN, 0L);
                }
                break;
        }
    }

    @Override
    public void onReachMaxSpeed() {
        btnSpin.setEnabled(true);
    }

    /**
     * Per-line bet captured at spin start; calcWin multiplies by this, not by the current betId.
     */
    private int betPlayed;

    @Override
    public void onSpinEnd(int[][] ids) {
        float win = 0;
        for (int i = 0; i < linesPlayed; i++) {
            int[] line = new int[ids.length];
            for (int j = 0; j < line.length; j++) {
                line[j] = ids[j][LINES[i][j]];
            }
            float calc = calcWin(line);

            if (calc > 0) {
                // Winning lines are appended to linesToDraw, which was cleared when the spin
                // began.
                linesToDraw.add(i);
                win += calc;
            }
        }
        if (win > 0) {
            stat.incSum(win);
            lineArea.invalidate();
        }
        
        // Experience advances on every spin, flagged by whether it won; a positive return is a
        // level-up award added to the balance.
        float award = stat.incExp(win > 0);
        
        if (award > 0) {
            stat.incSum(award);
            LevelDialog.show(this, stat.getLevel(), award);
        }
        

        updateExp();
        updateWin(win);
        updateSum();

        // Leaves the toggle unchecked and enabled, ready for the next spin.
        sounds.stopSpin();
        btnSpin.setChecked(false);
        btnSpin.setEnabled(true);
    }

    @Override
    public void onError() {
        Toast.makeText(this, getString(R.string.ok_error_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(String token) {
        Toast.makeText(this, getString(R.string.ok_success_message), Toast.LENGTH_LONG).show();
        btnOk.setVisibility(View.GONE);
    }

    public Stat getStat() {
        return stat;
    }

    /**
     * Credits 20 coins per user, e.g. 3 users give 60; a zero or negative count changes nothing
     * and shows no toast.
     */
    public void payForUsers(int count) {
        int sum = count * COINS_FOR_USER;
        if (sum > 0) {
            stat.incSum(sum);
            updateSum();

            String message = String.format(getString(R.string.invite_won), sum);

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void mute() {
        sounds.setSilent(!sounds.isSilent());
    }

    public boolean isSilent() {
        return sounds.isSilent();
    }

    /**
     * Opens the system chooser for a plain-text share with subject and text from resources.
     */
    private void share() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        startActivity(Intent.createChooser(share, getString(R.string.share)));
        GAEventsHelper.eventIntent(this, GAEventsHelper.INTENT_SHARE);
    }

    /**
     * Scores one line by counting how many cells show each symbol id, regardless of position or
     * adjacency, and adding betPlayed times FACTORS[count] per symbol. For example {3,3,7,3,1}
     * with bet 2 gives counts 3→3, 7→1, 1→1, so 2×1.25 + 0 + 0 = 2.5; two pairs such as
     * {4,4,6,6,1} pay 0.5 + 0.5 = 1 times the bet.
     */
    private float calcWin(int[] ids) {
        float win = 0;

        SparseIntArray count = new SparseIntArray();

        for (int id : ids) {
            // append with a key not above the last one falls back to put, so a repeated id updates
            // its existing count.
            count.append(id, count.get(id, 0) + 1);
        }

        for (int i = 0; i < count.size(); i++) {
            int key = count.keyAt(i);
            int matches = count.get(key, 0);

            win += betPlayed * FACTORS[matches];
        }

        return win;
    }

    /**
     * Cycles the bet 1, 2, 5 and back to 1; the wrap plays the bet-down sound.
     */
    private void nextBet() {
        betId++;

        if (betId >= BETS.length) {
            betId = 0;
            sounds.playBetDown();
        } else {
            sounds.playBetUp();
        }
    }

    /**
     * Cycles the line count 1 to 9 and back to 1, with the same sounds as nextBet.
     */
    private void nextLine() {
        lines++;

        if (lines > LINES_TOTAL) {
            lines = 1;
            sounds.playBetDown();
        } else {
            sounds.playBetUp();
        }
    }

    private void updateBet() {
        txtBet.setText(Integer.toString(BETS[betId]));
    }

    private void updateExp() {
        // Max is set first so the new progress isn't clamped to the previous maximum.
        progressExp.setMax(stat.getMaxExp());
        progressExp.setProgress(stat.getCurrentExp());
        txtExp.setText(Integer.toString(stat.getTotalExp()));
    }

    public void updateSum() {
        // Two decimals because line wins can be fractional, e.g. 0.5 times a bet of 1.
        txtSum.setText(String.format("%.2f", stat.getSum()));
    }

    private void updateLines() {
        // While the reels turn, the line list is left as it is.
        if (controller != null && !controller.isRotating()) {
            linesToDraw.clear();
            // The preview shows the played lines, which are the first lines entries of LINES.
            for (int i = 0; i < lines; i++) {
                linesToDraw.add(i);
            }
            lineArea.invalidate();
        }

        txtLines.setText(String.format("%d/%d", lines, LINES_TOTAL));
    }

    /**
     * Fills the win_line resource format with the amount and renders it as HTML.
     */
    private void updateWin(float win) {
        String res = getString(R.string.win_line);
        String line = String.format(res, win);

        txtWin.setText(Html.fromHtml(line));
    }

    /**
     * Overlay laid over the reels that draws coloured polylines for linesToDraw after its
     * children.
     */
    private class DrawArea extends FrameLayout {

        public DrawArea(Context context) {
            super(context);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            float[] pts;
            int segments = CELLS_COUNT_X - 1;

            for (Integer line : linesToDraw) {
                paint.setColor(getResources().getColor(COLORS[line]));

                // Each segment between adjacent cell centers takes four coordinates
                pts = new float[4 * segments];

                // drawLines reads x0,y0,x1,y1 groups, so each inner cell centre is written twice,
                // as the end of one segment and the start of the next. With 4 segments the 16
                // slots fill as: 0–1 reel 0, 2–5 reel 1, 6–9 reel 2, 10–13 reel 3, 14–15 reel 4.
                pts[0] = getCenterCellX(line, 0);
                pts[1] = getCenterCellY(line, 0);

                for (int i = 1; i < segments; i++) {
                    // offset = 4i − 2 points at the end of segment i−1; i=1 gives 2, i=3 gives 10.
                    int offset = i * 4 - 2;

                    pts[offset] = getCenterCellX(line, i);
                    pts[1 + offset] = getCenterCellY(line, i);

                    pts[2 + offset] = pts[offset];
                    pts[3 + offset] = pts[1 + offset];
                }

                pts[pts.length - 2] = getCenterCellX(line, segments);
                pts[pts.length - 1] = getCenterCellY(line, segments);

                canvas.drawLines(pts, paint);
            }
        }

        private int getCenterCellX(int line, int pos) {
            // Integer cell width; e.g. a 500 px wide view gives 100, putting reel 2's centre at
            // 250.
            int width = getWidth() / CELLS_COUNT_X;
            return pos * width + width / 2;
        }

        private int getCenterCellY(int line, int pos) {
            // Row band height from three rows; e.g. 300 px gives 100, so row 2 centres at 250.
            int height = getHeight() / CELLS_COUNT_Y;
            return LINES[line][pos] * height + height / 2;
        }

        /**
         * Must run after setContentView, since it looks up R.id.content and adds itself there.
         */
        public void init() {
            Resources res = getResources();

            int topBar = res.getDimensionPixelSize(R.dimen.top_bar_height);
            int bottomBar = res.getDimensionPixelSize(R.dimen.bottom_bar_height);
            int sideBar = res.getDimensionPixelSize(R.dimen.side_bar_width);

            RelativeLayout content = (RelativeLayout) SlotActivity.this.findViewById(R.id.content);
            // Added at full size first so its layout params are RelativeLayout params, which the
            // cast below needs.
            content.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            // Margins of the bar sizes keep the bars out of the width and height that the
            // cell-centre maths divides.
            lp.setMargins(sideBar, topBar, sideBar, bottomBar);
            setLayoutParams(lp);
        }
    }
}
