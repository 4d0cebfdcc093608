/*
 * Merges a downloaded batch of Faq records into the local database. It is meant to run as a
 * Runnable, with a Handler told when it finishes. run wraps every write in one SQLite transaction
 * and matches each Faq to a stored row by getBookId(). Matched records keep the stored oid and a
 * stored read flag of "2" before updating; unmatched ones are inserted. Type "2" records also get
 * a type-8 ReadAction passed to ProgressSynchronizer through addReadAction. The handler receives
 * message 1 after the transaction ends.
 */
package com.obdera.chinaacc.ebook.faq.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.read.data.ProgressSynchronizer;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.log.Logger;

import java.util.List;
import java.util.UUID;

public class FaqSaveTask implements Runnable
{

	private Context context;
	private Handler handler;
	private List<Faq> faqs;
    ModelApplication application;
	private SQLiteDatabase database;
	private UserFaqDao faqDao;
	private ProgressSynchronizer readActionDao;

	public FaqSaveTask(Context context, Handler handler, List<Faq> faqs)
	{
		this.context = context;
		this.handler = handler;
		this.faqs = faqs;
		this.database = DatabaseManager.getInstance().getDatabase();
		this.faqDao = new UserFaqDao();
		this.readActionDao = new ProgressSynchronizer();
        application = (ModelApplication) this.context.getApplicationContext(); 
	}

	@Override
	public void run()
	{
		// A null or empty list opens no transaction and sends no message to the handler.
		if (this.faqs != null && faqs.size() > 0)
		{
			database.beginTransaction();
			try
			{

			for (int i = 0; i < faqs.size(); i++)
			{
				Faq faq = faqs.get(i);
				if (faq == null)
				{
					continue;
				}

				// getBookId() returns the faqId field, so rows are matched by question id.
				Faq dbfaq = faqDao.getReadState(faq.getBookId());
				if (dbfaq != null)
				{

					// A local read flag of "2" overrides the incoming value; any other stored flag
					// is replaced by the server's.
					if ("2".equals(dbfaq.getIsReadFlag()))
					{
						faq.setIsReadFlag("2");
					}
					faq.setOid(dbfaq.getOid());
					// For unanswered questions, answerDate takes getBookName(), which returns the
					// submitDate field.
					if(!"1".equals(faq.getIsAnswer())) {
					    faq.setAnswerDate(faq.getBookName());
					}
					if ("2".equals(faq.getFaqTypeValue()))
					{
						// 补偿没有段落的疑问
						if(faq.getSectionId() == null 
								|| faq.getSectionId().equalsIgnoreCase("")
								|| faq.getSectionId().equalsIgnoreCase("0")) {
							// getFaqType() returns the chapterId field, so a missing or "0"
							// section id falls back to the chapter id.
							faq.setSectionId(faq.getFaqType());
						}
						faqDao.updateByFaqId(faq);
						faq.setOid(dbfaq.getOid());
						addReadAction(faq);
					} else
					{
						faqDao.updateByFaqId(faq);
					}
				} else

				{
					if ("2".equals(faq.getFaqTypeValue()))
					{
						ReadAction action = new ReadAction();
						// This random UUID becomes the faq's oid. The inserted row and its
						// ReadAction therefore share one id.
						String uuid = UUID.randomUUID().toString();
						action.oid = uuid;
						// 补偿没有段落的疑问
						if(faq.getSectionId() == null 
								|| faq.getSectionId().equalsIgnoreCase("")
								|| faq.getSectionId().equalsIgnoreCase("0")) {
							faq.setSectionId(faq.getFaqType());
						}
						faq.setOid(uuid);
						addReadAction(faq);
					}
					if(!"1".equals(faq.getIsAnswer())) {
					    faq.setAnswerDate(faq.getBookName());
					}
					faqDao.insert(faq);
				}
			}

			// If an exception is thrown before this call, endTransaction rolls back every write in
			// the batch. The handler still gets message 1 from the finally block, and the
			// exception still propagates.
			database.setTransactionSuccessful();
			} finally
			{
			database.endTransaction();
			handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Copies a type "2" Faq into a ReadAction. getQuoteContent() supplies the marked text and
	 * getFaqContent() the note. Any exception, including a non-numeric position or a failing
	 * syncRecord, is caught and printed. The Faq row is written to the database either way.
	 */
	private void addReadAction(Faq faq)
	{

		ReadAction action = new ReadAction();

		try
		{
			action.startLabel = faq.getStartPtag();
			// getStartPosition and getEndPosition return "0" for null or "null"; any other
			// non-numeric text makes parseInt throw.
			action.startOffSet = Integer.parseInt(faq.getStartPosition());
			action.endLabel = faq.getEndPtag();
			action.endOffSet = Integer.parseInt(faq.getEndPosition());
			action.htmlIndex = 0;
			// getQuestionId() returns Faq's bookId field, and getFaqType() returns its chapterId
			// field. htmlIndex is fixed at 0 and type at 8.
			action.bookId = faq.getQuestionId();
			action.chapterId = faq.getFaqType();
			action.userId = PageExtra.getUserId();
			action.oid = faq.getOid();
			action.noteContent = faq.getFaqContent();
			action.signContent = faq.getQuoteContent();
			action.chapterName = faq.getChapterName();
			action.chapterId = faq.getFaqType();
            action.pieceId = faq.getPieceId();
            action.pieceName = faq.getPieceName();
            action.sectionId = faq.getSectionId();
			action.type = 8;

			readActionDao.syncRecord(action);


			Logger.info("AddReadActionFromServer","readAction = "+action.oid);
		} catch (Exception e)
		{
		    e.printStackTrace();
		}

	}

}
