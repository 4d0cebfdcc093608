/*
 * Syncs question data for one user, ebook and chapter from the member API into the local database.
 * It then loads favourite and mistake questions through QuestionLoader and filters them for
 * display. Most getters sync first, but only when neither applyFilter nor onlyMarked is set and a
 * network is connected; getFilteredQuestions and getBookQuestions never sync. A sync saves
 * favourite IDs first, then pulls questions in pages of 200 from the stored update time, and
 * records the server date when paging ends. Filtering keeps favourite or mistake items, then
 * either only recycled ones or, under applyFilter, those neither recycled nor deleted.
 */
package com.obdera.chinaacc.ebook.exam.calc;

import android.content.Context;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.net.EbookDataParser;
import com.obdera.chinaacc.ebook.exam.net.FavQuesSaver;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 题库获取器
 *
 * 根据updateTime做增量更新,用章节id和小节id记录最后更新时间,
 * 先从网络获取数据,再从本地获取数据  */
public class QuestionRepository {
    /**
     * The scope is fixed at construction. chapterId is used by every sync, while the section comes
     * from each call.
     */
    private Context context;
    private String ebookId;
    private String uid;
    private String chapterId;

    public QuestionRepository(Context context, String uid, String ebookId, String chapterId) {
        this.context = context;
        this.ebookId = ebookId;
        this.uid = uid;
        this.chapterId = chapterId;
    }

    /**
     * 获取试卷列表的试题
     *
     * @param paperId     试卷ID
     * @param applyFilter 是否数据过滤上传后，获取显示到页面上的数据
     * @param onlyMarked  是否只显示标记项目
     */
    public List<MemberQuesBean> getQuestionsByChapter(String paperId, String sectionId, boolean applyFilter,
                                                      boolean onlyMarked) {
        // 如果不是做题流程并且网络良好
        if (!applyFilter && !onlyMarked && NetworkUtil.isConnected(context)) {
            // The sync runs synchronously before the database read, so rows fetched now appear in
            // this same result.
            syncFromNet(chapterId, sectionId);
        }
        // Only paperId drives the query; sectionId only scopes the sync.
        List<MemberQuesBean> dbQuestions = QuestionLoader.loadQuestions(paperId, uid);
        // 做题流程
        if (applyFilter) {
            // keepVisible runs before the recycle filters, so with applyFilter the result holds
            // only favourite or mistake questions.
            keepVisible(dbQuestions);// 可见
        }
        // 查看标记
        if (onlyMarked) {
            // onlyMarked takes precedence. With both flags set, recycled items are kept and
            // deleted ones are not removed.
            keepOnlyMarked(dbQuestions);
        } else if (applyFilter) {
            removeMarked(dbQuestions); // 过滤回收
            removeHidden(dbQuestions); // 过滤清空
        }
        return dbQuestions;
    }

    /**
     * 获取小节列表的试题
     *
     * @param sectionId   小节ID
     * @param applyFilter 是否数据过滤上传后，获取显示到页面上的数据
     * @param onlyMarked  是否只显示标记项目
     */
    public List<MemberQuesBean> getQuestionsBySection(String sectionId, boolean applyFilter, boolean onlyMarked) {
        if (!applyFilter && !onlyMarked && NetworkUtil.isConnected(context)) {
            syncFromNet(chapterId, sectionId);
        }
        List<MemberQuesBean> dbQuestions = QuestionLoader.loadQuestionsByChapter(uid, ebookId, sectionId);
        if (applyFilter) {
            keepVisible(dbQuestions);
        }
        if (onlyMarked) {
            keepOnlyMarked(dbQuestions);
        } else if (applyFilter) {
            removeMarked(dbQuestions);
            removeHidden(dbQuestions);
        }
        return dbQuestions;
    }

    /**
     * 获取当前章节的问题列表
     */
    public List<MemberQuesBean> getAllQuestions(boolean applyFilter, boolean onlyMarked) {
        if (!applyFilter && !onlyMarked && NetworkUtil.isConnected(context)) {
            // An empty section ID asks the server for the whole chapter.
            syncFromNet(chapterId, "");
        }
        List<MemberQuesBean> dbQuestions = QuestionLoader.loadQuestionsByExam(uid, ebookId, chapterId);
        if (applyFilter) {
            keepVisible(dbQuestions);
        }
        if (onlyMarked) {
            keepOnlyMarked(dbQuestions);
        } else if (applyFilter) {
            removeMarked(dbQuestions);
            removeHidden(dbQuestions);
        }
        return dbQuestions;
    }

    /**
     * 获取错题列表和收藏的问题列表
     *
     * @param applyFilter 页面显示
     * @param onlyMarked  回收站
     * @param misOnly     错题专区
     * @param latest      最新错题
     * @return 当前书(课程)所有的问题
     */
    public List<MemberQuesBean> getFilteredQuestions(boolean applyFilter, boolean onlyMarked, boolean misOnly,
                                                     boolean latest) {
        // latest is passed on as isSubmit, so the loader has already narrowed both lists to the
        // newest mistake time before any filter here.
        List<MemberQuesBean> dbQuestions = QuestionLoader.loadQuestionsByCourse(uid, latest);
        // 抽取可见项
        if (applyFilter) {
            keepVisible(dbQuestions);
            // The mistake-only cut happens only under applyFilter; without it, misOnly has no
            // effect.
            if (misOnly || latest) {
                // 只抽取错题
                for (Iterator<MemberQuesBean> iter = dbQuestions.iterator(); iter.hasNext();) {
                    MemberQuesBean mQuesBean = iter.next();
                    if (!mQuesBean.isMis()) {
                        iter.remove();
                    }
                }
            }
        }
        // 查看标记
        if (onlyMarked) {
            keepOnlyMarked(dbQuestions);
        } else if (applyFilter) {
            removeMarked(dbQuestions);
            removeHidden(dbQuestions);
        }
        return dbQuestions;
    }

    /** 根据问题ID集合获取问题 */
    public List<MemberQuesBean> getQuestionsByIdList(String questionIds, String sectionId, boolean applyFilter,
                                                     boolean onlyMarked) {
        // The IDs are split on commas without trimming, so an empty string yields one empty ID.
        String[] quesIds = questionIds.split(",");
        if (!applyFilter && !onlyMarked && NetworkUtil.isConnected(context)) {
            // A blank section or "0" means no section, so the whole chapter is synced.
            if (!TextUtils.isEmpty(sectionId) && !"0".equals(sectionId.trim())) {
                syncFromNet(chapterId, sectionId);
            } else {
                syncFromNet(chapterId, "");
            }
        }
        List<MemberQuesBean> dbQuestions = QuestionLoader.loadQuestionsByIds(Arrays.asList(quesIds), uid);

        // 做题流程
        if (applyFilter) {
            keepVisible(dbQuestions);
        }
        // 查看标记
        if (onlyMarked) {
            keepOnlyMarked(dbQuestions);
        } else if (applyFilter) {
            removeMarked(dbQuestions); // 过滤回收
            removeHidden(dbQuestions); // 过滤清空
        }
        return dbQuestions;
    }
    
    /**
     * 获取电子书所有问题列表
     */
    public List<MemberQuesBean> getBookQuestions(boolean applyFilter, boolean onlyMarked) {
        // Never syncs, so it only shows what earlier calls stored.
        List<MemberQuesBean> dbQuestions = QuestionLoader.loadQuestionsByParent(uid, ebookId);
        if (applyFilter) {
            keepVisible(dbQuestions);
        }
        if (onlyMarked) {
            keepOnlyMarked(dbQuestions);
        } else if (applyFilter) {
            removeMarked(dbQuestions);
            removeHidden(dbQuestions);
        }
        return dbQuestions;
    }

    private void syncFromNet(String chapterId, String sectionId) {
        if (NetworkUtil.isConnected(context)) {
            // 收藏
            String favJson = requestFavIds(sectionId);
            FavQuesSaver favoriteSaver = new FavQuesSaver(ebookId, chapterId, sectionId);
            favoriteSaver.save(favJson);

            // 循环获取
            int startIndex = 1;
            // Page ranges are inclusive index pairs: 1–200, then 201–400, then 401–600, and so on.
            int pageSize = 200;
            int endIndex = startIndex + pageSize - 1;
            ExamDao dao = new ExamDao();
            // The stored update time is read once and sent with every page, so all pages of one
            // sync ask for the same incremental window. An empty value makes requestQuestionPage
            // leave it out and fetch everything.
            String updateTime = dao.getUpdateTime(chapterId, sectionId);
            while (true) {
                String httpJson = requestQuestionPage(chapterId, sectionId, startIndex, endIndex, updateTime);
                Logger.info("getQues", httpJson);
                // A null response ends paging without saving a new update time, so the next sync
                // starts again from the old one.
                if (httpJson == null) {
                    break;
                }
                EbookDataParser parser = new EbookDataParser(ebookId, chapterId, sectionId);
                boolean hasNext = parser.parseAndSave(httpJson);
                String currentDate = parseCurrentDate(httpJson);
                // Only the last page's server date is stored. It is empty when that page is not
                // valid JSON or has no currentDate.
                if (!hasNext) {
                    dao.saveUpdateTime(chapterId, sectionId, currentDate);
                    return;
                }
                startIndex += pageSize;
                endIndex += pageSize;
            }
        }

    }

    /**
     * 从服务器返回数据中获取当前日期
     */
    private String parseCurrentDate(String httpJson) {
        String currentDate = "";
        try {
            JSONObject jsonObject = new JSONObject(httpJson);
            currentDate = jsonObject.optString("currentDate");
        } catch (Exception e) {
            // 解析失败时返回空字符串
        }
        return currentDate;
    }

    /**
     * 从网络分页获取试题数据
     */
    private String requestQuestionPage(String chapterId, String sectionId, int startIndex, int endIndex,
                                       String updateTime) {
        Map<String, String> params = new HashMap<String, String>();
        // The request is signed: pkey digests chapter, section, the formatted current time and the
        // personal key, joined in that order. The same time string is sent alongside so it matches
        // the digested value.
        String time = DateUtils.formatDateTime(new Date());
        params.put("pkey", HashUtil.digest(chapterId + sectionId + time + AppConfig.getPersonalKey()));
        params.put("time", time);
        params.put("chapterID", chapterId);// 章节信
        params.put("sectionID", sectionId);// 章节信
        params.put("startIndex", String.valueOf(startIndex));
        params.put("endIndex", String.valueOf(endIndex));
        // Left out when no update time has been stored for this chapter and section yet.
        if (!TextUtils.isEmpty(updateTime)) {// 更新时间
            params.put("updateTime", updateTime);
        }
        Logger.debug("getQuesFromNet", "url = " + StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.GET_QUESTIONS, params));
        // Returns the raw response body; syncFromNet ends paging when it is null.
        String json = AppUtils.getRequestWithParams(AppConfig.getMemberApi() + AppConstants.GET_QUESTIONS, params);
        Logger.info("getQues", StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.GET_QUESTIONS, params));

        return json;
    }

    /**
     * 从网络获取收藏的问题Id集合
     */
    private String requestFavIds(String sectionId) {
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatDateTime(new Date());
        // Unlike the question request, this signature also covers uid and ebookId, placed before
        // chapter and section.
        String cipherText = uid + ebookId + chapterId + sectionId + time + AppConfig.getPersonalKey();
        String pkey = HashUtil.digest(cipherText);
        params.put("time", time);
        params.put("uid", uid);
        params.put("ebookID", ebookId);
        params.put("sectionID", sectionId);
        params.put("chapterID", chapterId);
        params.put("pkey", pkey);
        Logger.info("getFavQuesIds", StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.GET_FAV_QUES_IDS, params));
        return AppUtils.getRequestWithParams(AppConfig.getMemberApi() + AppConstants.GET_FAV_QUES_IDS, params);
    }

    /** 留下可以显示的元素 **/
    private void keepVisible(List<MemberQuesBean> quesInfoList) {
        if (quesInfoList != null) {
            for (Iterator<MemberQuesBean> iter = quesInfoList.iterator(); iter.hasNext();) {
                MemberQuesBean mQuesBean = iter.next();
                // Drops beans flagged as neither favourite nor mistake, such as those
                // resolveQuestion builds when the user has no record for the question.
                if (!mQuesBean.isFav() && !mQuesBean.isMis()) {
                    iter.remove();
                }
            }
        }
    }

    /** 只保留标记项 */
    private void keepOnlyMarked(List<MemberQuesBean> quesInfoList) {
        if (quesInfoList != null) {
            Iterator<MemberQuesBean> iter = quesInfoList.iterator();
            while (iter.hasNext()) {
                MemberQuesBean quesBean = iter.next();
                // isRecycle is true when the member record's isRecycle column equals 1.
                if (!quesBean.isRecycle()) {
                    iter.remove();
                }
            }
        }
    }

    /** 不保留标记的元素 */
    private void removeMarked(List<MemberQuesBean> quesInfoList) {
        if (quesInfoList != null) {
            Iterator<MemberQuesBean> iter = quesInfoList.iterator();
            while (iter.hasNext()) {
                MemberQuesBean quesBean = iter.next();
                if (quesBean.isRecycle()) {
                    iter.remove();
                }
            }
        }
    }

    /** 不保留清空的元素 */
    private void removeHidden(List<MemberQuesBean> quesInfoList) {
        if (quesInfoList != null) {
            Iterator<MemberQuesBean> iter = quesInfoList.iterator();
            while (iter.hasNext()) {
                MemberQuesBean quesBean = iter.next();
                // isDelete is true when that column equals 1, and false when the record lacks the
                // column.
                if (quesBean.isDelete()) {
                    iter.remove();
                }
            }
        }
    }
}
