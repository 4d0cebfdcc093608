/*
 * Merges a newly recorded reading range with overlapping stored ranges of the same user, section,
 * book and type, then saves the combined range. syncRecord normalises the section id, encodes the
 * range as "startLabel:startOffset;endLabel:endOffset", loads candidate records, and calls
 * reconcile until it reports no further merge. reconcile uses mergeRange as an overlap test;
 * mergeRange leaves the union in the pendingRange field, which reconcile reads back at once to
 * widen the action. Merged records' oids build up in deleteOid, and the action is then written
 * with saveAction.
 */
package com.obdera.chinaacc.ebook.read.data;

import com.obdera.frame.util.StringUtil;

import java.util.List;

public class ProgressSynchronizer {
    private ReadRecordDao store = new ReadRecordDao();
    /**
     * Set by mergeRange whenever it reports overlap and read by reconcile straight afterwards; the
     * field is shared by every call on this instance.
     */
    private String pendingRange = "";

    public void syncRecord(ReadAction readAction) {
        if (readAction != null) {
            // A missing, empty or "0" sectionId falls back to chapterId, then to pieceId. The
            // result must parse as an integer for the lookup below.
            if (readAction.sectionId == null || readAction.sectionId.equalsIgnoreCase("") || readAction.sectionId.equalsIgnoreCase("0")) {
                if (readAction.chapterId == null || readAction.chapterId.equalsIgnoreCase("") || readAction.chapterId.equalsIgnoreCase("0")) {
                    if (readAction.pieceId != null) {
                        readAction.sectionId = readAction.pieceId;
                    }
                } else {
                    readAction.sectionId = readAction.chapterId;
                }
            }
            // E.g. startLabel "3", offset 15, endLabel "4", offset 2 gives "3:15;4:2".
            readAction.jsonText = readAction.startLabel + ":" + readAction.startOffSet + ";" + readAction.endLabel + ":" + readAction.endOffSet;
            if (8 == readAction.type) {
                readAction.htmlIndex = -1;
            }
            // Candidates are fetched by user, numeric section, book and the type as a string.
            List<ReadAction> list = this.store.getActionsBySection(readAction.userId, Integer.valueOf(readAction.sectionId).intValue(), readAction.bookId, "" + readAction.type);
            // With nothing stored for this key the action is saved unchanged.
            if (list == null || list.isEmpty()) {
                this.store.saveAction(readAction);
                return;
            }
            // Each merge widens readAction and adds the merged record's oid to deleteOid. The loop
            // ends when no overlapping record outside deleteOid remains.
            while (true) {
                if (reconcile(readAction, list)) {
                    continue;
                } else {
                    this.store.saveAction(readAction);
                    return;
                }
            }
        }
    }

    // Merges the action with the first not yet merged stored record whose range overlaps it; returns true if a merge happened.
    private boolean reconcile(ReadAction readAction, List<ReadAction> list) {
        boolean flag = false;
        // Labels are stored as strings and must be integer text here and in every stored record,
        // or Integer.valueOf throws.
        int intValue = Integer.valueOf(readAction.startLabel).intValue();
        int intValue2 = Integer.valueOf(readAction.endLabel).intValue();
        int i2 = readAction.startOffSet;
        int i3 = readAction.endOffSet;
        int i4 = 0;
        while (i4 < list.size()) {
            // Records from another book, chapter or section, or whose range does not touch the
            // action's, are skipped.
            if (!list.get(i4).bookId.equalsIgnoreCase(readAction.bookId) || !list.get(i4).chapterId.equalsIgnoreCase(readAction.chapterId)
                    || !list.get(i4).sectionId.equalsIgnoreCase(readAction.sectionId)
                    || !mergeRange(intValue, i2, intValue2, i3, Integer.valueOf(list.get(i4).startLabel).intValue(), list.get(i4).startOffSet, Integer.valueOf(list.get(i4).endLabel).intValue(), list.get(i4).endOffSet)) {
                i4++;
                continue;
            }
            // A record already named in deleteOid is not merged again, which is what lets the
            // outer loop in syncRecord end.
            if (!StringUtil.isNotNull(readAction.deleteOid) || !readAction.deleteOid.contains(list.get(i4).oid)) {
                if (!this.pendingRange.equalsIgnoreCase("")) {
                    readAction.jsonText = this.pendingRange;
                }
                // Parses the union back into the four range fields, e.g. "3:900;4:50" sets
                // startLabel "3", startOffSet 900, endLabel "4", endOffSet 50.
                String[] split = readAction.jsonText.split(";");
                String[] split2 = split[0].split(":");
                String[] split3 = split[1].split(":");
                readAction.startLabel = split2[0];
                readAction.startOffSet = Integer.parseInt(split2[1]);
                readAction.endLabel = split3[0];
                readAction.endOffSet = Integer.parseInt(split3[1]);
                // Oids are joined with ";", e.g. "a1" then "a1;b7".
                if (StringUtil.isNotNull(readAction.deleteOid) && !readAction.deleteOid.equalsIgnoreCase("")) {
                    readAction.deleteOid += ";" + list.get(i4).oid;
                } else {
                    readAction.deleteOid = list.get(i4).oid;
                }
                flag = true;
                // Stops after one merge so the next reconcile pass compares the widened range from
                // the start of the list.
                break;
            }
            i4++;
        }
        return flag;
    }

    // Positions are compared as label * 1000 + offset; on overlap the union range is stored in pendingRange.
    private boolean mergeRange(int cruStartHtml, int cruStartOffSet, int cruEndHtml, int cruEndOffSet, int dbStartHtml, int dbStartOffSet, int dbEndHtml, int dbEndOffSet) {
        // Current range starts first: overlap only if its end reaches the stored start. E.g.
        // current 3:900..4:10 (3900..4010) against stored 4:0..4:50 (4000..4050) overlaps and
        // yields "3:900;4:50".
        if ((cruStartHtml * 1000) + cruStartOffSet < (dbStartHtml * 1000) + dbStartOffSet) {
            if ((cruEndHtml * 1000) + cruEndOffSet >= (dbStartHtml * 1000) + dbStartOffSet) {
                this.pendingRange = cruStartHtml + ":" + cruStartOffSet + ";";
                if ((cruEndHtml * 1000) + cruEndOffSet <= (dbEndHtml * 1000) + dbEndOffSet) {
                    this.pendingRange += dbEndHtml + ":" + dbEndOffSet;
                    return true;
                }
                this.pendingRange += cruEndHtml + ":" + cruEndOffSet;
                return true;
            }
        } else if ((cruStartHtml * 1000) + cruStartOffSet == (dbStartHtml * 1000) + dbStartOffSet) {
            this.pendingRange = cruStartHtml + ":" + cruStartOffSet + ";";
            if ((cruEndHtml * 1000) + cruEndOffSet <= (dbEndHtml * 1000) + dbEndOffSet) {
                this.pendingRange += dbEndHtml + ":" + dbEndOffSet;
                return true;
            }
            this.pendingRange += cruEndHtml + ":" + cruEndOffSet;
            return true;
        } else if ((cruStartHtml * 1000) + cruStartOffSet <= (dbEndHtml * 1000) + dbEndOffSet) {
            this.pendingRange = dbStartHtml + ":" + dbStartOffSet + ";";
            if ((cruEndHtml * 1000) + cruEndOffSet <= (dbEndHtml * 1000) + dbEndOffSet) {
                this.pendingRange += dbEndHtml + ":" + dbEndOffSet;
                return true;
            }
            this.pendingRange += cruEndHtml + ":" + cruEndOffSet;
            return true;
        }
        return false;
    }
}
