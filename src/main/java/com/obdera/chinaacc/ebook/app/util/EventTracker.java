/*
 * Wraps Umeng's MobclickAgent.onEvent with one static method per analytics event, each sending a
 * single fixed event ID with no extra attributes. The methods keep no state and do not depend on
 * each other or on call order; each call reports one occurrence for the given Context. The ID
 * strings are passed through verbatim, so retyping one makes the analytics side count it as a
 * different event.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class EventTracker {

	/**
	 * Every method below follows this same one-line pattern, so adding an event means adding
	 * another method with its own literal ID.
	 */
	public static void trackYdMlTm(Context context) {
		MobclickAgent.onEvent(context, "YD_ML_TM");
	}
	
	public static void trackYdLd01(Context context) {
		MobclickAgent.onEvent(context, "YD_LD_01");
	}

	public static void trackYdAsk(Context context) {
		MobclickAgent.onEvent(context, "YD_ASK");
	}

	public static void trackYdWdtw(Context context) {
		MobclickAgent.onEvent(context, "YD_WDTW");
	}

	public static void trackYdBjblx(Context context) {
		MobclickAgent.onEvent(context, "YD_BJBLX");
	}

	public static void trackYdBjgl(Context context) {
		MobclickAgent.onEvent(context, "YD_BJGL");
	}

	public static void trackYdBjbj(Context context) {
		MobclickAgent.onEvent(context, "YD_BJBJ");
	}

	public static void trackYdBjsq(Context context) {
		MobclickAgent.onEvent(context, "YD_BJSQ");
	}

	public static void trackZccdRmyy(Context context) {
		MobclickAgent.onEvent(context, "ZCCD_RMYY");
	}

	public static void trackScTsxqAdd(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_ADD");
	}

	public static void trackScTsxqContents(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_Contents");
	}

	public static void trackScTsxqSd(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_SD");
	}

	public static void trackScTsxqFh(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_FH");
	}

	public static void trackScTsxqGwc(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_GWC");
	}

	public static void trackScTsxqTjsj(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_TJSJ");
	}

	public static void trackScGwc(Context context) {
		MobclickAgent.onEvent(context, "SC_GWC");
	}

	public static void trackScTab(Context context) {
		MobclickAgent.onEvent(context, "SC_TAB");
	}

	public static void trackLdLasttime(Context context) {
		MobclickAgent.onEvent(context, "LD_Lasttime");
	}

	public static void trackLdAll(Context context) {
		MobclickAgent.onEvent(context, "LD_All");
	}

	public static void trackZcSuccess(Context context) {
		MobclickAgent.onEvent(context, "ZC_Success");
	}

	public static void trackDlSuccess(Context context) {
		MobclickAgent.onEvent(context, "DL_Success");
	}

	public static void trackDlZc(Context context) {
		MobclickAgent.onEvent(context, "DL_ZC");
	}

	public static void trackDlFh(Context context) {
		MobclickAgent.onEvent(context, "DL_FH");
	}

	public static void trackXzfdDl(Context context) {
		MobclickAgent.onEvent(context, "XZFD_DL");
	}

	public static void trackTjsjTg01(Context context) {
		MobclickAgent.onEvent(context, "TJSJ_TG_01");
	}

	public static void trackTjsjXl01(Context context) {
		MobclickAgent.onEvent(context, "TJSJ_XL_01\t");
	}

	public static void trackSjSd01(Context context) {
		MobclickAgent.onEvent(context, "SJ_SD_01");
	}

	public static void trackSjTab(Context context) {
		MobclickAgent.onEvent(context, "SJ_TAB");
	}

	public static void trackSjFbs(Context context) {
		MobclickAgent.onEvent(context, "SJ_FBS");
	}

	public static void trackSjFbsSs(Context context) {
		MobclickAgent.onEvent(context, "SJ_FBS_SS");
	}

	public static void trackSjSm(Context context) {
		MobclickAgent.onEvent(context, "SJ_SM");
	}

	public static void trackYdGm01(Context context) {
		MobclickAgent.onEvent(context, "YD_GM_01");
	}

	public static void trackYdSdwc01(Context context) {
		MobclickAgent.onEvent(context, "YD_SDWC_01");
	}

	/**
	 * GWC_ZF and each GWC_ZF_ variant are separate IDs; calling a variant does not also count the
	 * base event, so a caller that wants both must call both methods.
	 */
	public static void trackGwcZf(Context context) {
		MobclickAgent.onEvent(context, "GWC_ZF");
	}

	public static void trackGwcZfXxk(Context context) {
		MobclickAgent.onEvent(context, "GWC_ZF_XXK");
	}

	public static void trackGwcZfYlk(Context context) {
		MobclickAgent.onEvent(context, "GWC_ZF_YLK");
	}

	public static void trackGwcZfZfb(Context context) {
		MobclickAgent.onEvent(context, "GWC_ZF_ZFB");
	}

	public static void trackGwcZfWx(Context context) {
		MobclickAgent.onEvent(context, "GWC_ZF_WX");
	}

	public static void trackGwcZfJz(Context context) {
		MobclickAgent.onEvent(context, "GWC_ZF_JZ");
	}

	public static void trackGwcFh(Context context) {
		MobclickAgent.onEvent(context, "GWC_FH");
	}

	public static void trackZfFh(Context context) {
		MobclickAgent.onEvent(context, "ZF_FH");
	}

	public static void trackSysc01(Context context) {
		MobclickAgent.onEvent(context, "SYSC_01");
	}

	public static void trackZsdJx(Context context) {
		MobclickAgent.onEvent(context, "ZSD_JX");
	}

	public static void trackZsdKc(Context context) {
		MobclickAgent.onEvent(context, "ZSD_KC");
	}

	public static void trackZsdDy(Context context) {
		MobclickAgent.onEvent(context, "ZSD_DY");
	}

	public static void trackZsdDzs(Context context) {
		MobclickAgent.onEvent(context, "ZSD_DZS");
	}

	public static void trackZccdTsk(Context context) {
		MobclickAgent.onEvent(context, "ZCCD_TSK");
	}

	public static void trackZccdWdxt(Context context) {
		MobclickAgent.onEvent(context, "ZCCD_WDXT");
	}

	public static void trackZccdTw(Context context) {
		MobclickAgent.onEvent(context, "ZCCD_TW");
	}

	public static void trackZccdYgts(Context context) {
		MobclickAgent.onEvent(context, "ZCCD_YGTS");
	}

	public static void trackScList(Context context) {
		MobclickAgent.onEvent(context, "SC_LIST");
	}

	/**
	 * SC_TSXQ is distinct from the SC_TSXQ_ variants above; each method reports only its own ID.
	 */
	public static void trackScTsxq(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ");
	}

	public static void trackScTsxqMl(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_ML");
	}

	public static void trackScTsxqFw(Context context) {
		MobclickAgent.onEvent(context, "SC_TSXQ_FW");
	}

	public static void trackYdYjms(Context context) {
		MobclickAgent.onEvent(context, "YD_YJMS");
	}

	public static void trackYdMl(Context context) {
		MobclickAgent.onEvent(context, "YD_ML");
	}

	public static void trackYdSq(Context context) {
		MobclickAgent.onEvent(context, "YD_SQ");
	}

	public static void trackYdFh(Context context) {
		MobclickAgent.onEvent(context, "YD_FH");
	}

	public static void trackYdBj(Context context) {
		MobclickAgent.onEvent(context, "YD_BJ");
	}

	public static void trackYdGl(Context context) {
		MobclickAgent.onEvent(context, "YD_GL");
	}

	public static void trackYdBlx(Context context) {
		MobclickAgent.onEvent(context, "YD_BLX");
	}

	/**
	 * The YD_ZT_BJ_ methods share one prefix and differ only in the suffix, so each option under
	 * that prefix is counted separately.
	 */
	public static void trackYdZtBjMr(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_BJ_MR");
	}

	public static void trackYdZtBjHy(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_BJ_HY");
	}

	public static void trackYdZtBjNpz(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_BJ_NPZ");
	}

	public static void trackYdZtBjHzl(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_BJ_HZL");
	}

	public static void trackYdZtBjSzw(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_BJ_SZW");
	}

	public static void trackYdZtBjCb(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_BJ_CB");
	}

	public static void trackYdZtFzfy(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_FZFY");
	}

	public static void trackYdZtPyfy(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_PYFY");
	}

	public static void trackYdZtD(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_D");
	}

	public static void trackYdZtZ(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_Z");
	}

	public static void trackYdZtX(Context context) {
		MobclickAgent.onEvent(context, "YD_ZT_X");
	}

	public static void trackYdTw(Context context) {
		MobclickAgent.onEvent(context, "YD_TW");
	}

	public static void trackYdSsCx(Context context) {
		MobclickAgent.onEvent(context, "YD_SS_CX");
	}

	public static void trackYdCdTjwt(Context context) {
		MobclickAgent.onEvent(context, "YD_CD_TJWT");
	}
}
