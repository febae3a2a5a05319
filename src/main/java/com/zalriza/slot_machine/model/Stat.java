/*
 * Holds the player's balance, level and experience. They are loaded from the shared preferences
 * file with defaults of 20 for the balance, level 1 and no experience, and save writes them back.
 * incExp adds experience for each result and may raise the level by one, returning the award from
 * AWARD; EXP and AWARD are both indexed by level.
 */
package com.zalriza.slot_machine.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalriza.slot_machine.util.Configuration;

public class Stat {
	private static final String PREF_SUM = "sum";
	private static final String PREF_EXP = "exp";
	private static final String PREF_EXP_CUR = "exp_cur";
	private static final String PREF_LVL = "lvl";
	
	/**
	 * EXP[n] is the current experience needed to leave level n, and levels stop rising once lvl
	 * reaches EXP.length.
	 */
	private static final int[] EXP = {0, 
		15, 18, 21, 24, 27, 30, 33, 36, 39, 42,
		42, 43, 46, 47, 50, 51, 52, 55, 55, 57,
		58, 59, 60, 62, 62, 62, 64, 64, 87, 96,
		105, 114, 125, 129, 133, 137, 140, 146, 148, 153,
		157, 161, 164, 169, 173, 177, 181, 185, 189, 193,
		196, 201, 205, 209, 212, 217, 221, 224, 229, 1701};
	private static final float[] AWARD = {
		20, 20, 20, 20, 20, 20, 20, 20, 20, 100,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 150,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 200,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 250,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 300,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 350,
		20};
	
	private float sum;
	private int lvl;
	private int expSum;
	private int expCur;

	private static final float START_SUM = 20f;
	
	private static final int EXP_FAIL = 1;
	private static final int EXP_WIN = 3;

	public static Stat loadStat(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Configuration.PREFS,Context.MODE_PRIVATE);
		Stat st = new Stat();
		st.setSum(pref.getFloat(PREF_SUM, START_SUM));
		st.setExp(pref.getInt(PREF_EXP, 0), pref.getInt(PREF_EXP_CUR, 0));
		st.setLevel(pref.getInt(PREF_LVL, 1));
		return st;
	}
 
	public float getSum() {
		return sum;
	}
	
	public void incSum(float sum) {
		this.sum += sum;
	}

	public void decSum(float sum) {
		this.sum -= sum;
	}

	public void setSum(float sum) {
		this.sum = sum;
	}
	
	public int getTotalExp() {
		return expSum;
	}

	public int getCurrentExp() {
		return expCur;
	}
	
	public int getMaxExp() {
		return EXP.length > lvl
				? EXP[lvl]
				: 0;
	}
	
	public void setExp(int exp, int cur) {
		expSum = exp;
		expCur = cur;
	}
	
	/**
	 * Example: at level 1 with 14 current experience, a win makes 17, which meets EXP[1] of 15. It
	 * returns AWARD[0] of 20, moves to level 2 and keeps 2 as current experience. The level must
	 * be at least 1, since AWARD is read at lvl-1.
	 */
	public float incExp(boolean won) {
		int exp = won ? EXP_WIN : EXP_FAIL;
		expSum += exp;
		expCur += exp;
		float award = 0;
		if (lvl < EXP.length && expCur >= EXP[lvl]) {
			award = AWARD[lvl-1];
			lvl ++;
			expCur -= EXP[lvl-1];
		}
		return award;
	}

	public int getLevel() {
		return lvl;
	}

	public void setLevel(int level) {
		lvl = level;
	}

	/**
	 * Sums every threshold below the level, so level 3 gives 0 + 15 + 18 = 33. The level must not
	 * exceed EXP.length.
	 */
	public void setExpCorrLevel() {
		expSum = 0;
		expCur = 0;
		for (int i = 1; i <= lvl; i++) {
			expSum += EXP[i-1];
		}
	}

	public void save(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Configuration.PREFS,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(PREF_SUM, sum);
		editor.putInt(PREF_EXP, expSum);
		editor.putInt(PREF_EXP_CUR, expCur);
		editor.putInt(PREF_LVL, lvl);
		editor.commit();
	}
}
