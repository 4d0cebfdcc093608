/*
 * Holds one parsed book catalog as a shared instance that parseCatalog fills from an XML file, as
 * a tree of chapters, sections and pages. getPages flattens that tree once into a cached list of
 * ChapterContent entries. It applies saved per-page positions for the current text size and line
 * spacing, and it marks the first trial-read entries hidden. The progress, validity, lookup and
 * memory-release methods all index into that flat list, so they assume getPages has built it.
 * reset discards the instance, so the next getInstance starts empty.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.Context;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 书籍的内容大纲
 */
public class BookCatalog {
    public String bookId;
    public String name;
    /**
     * A trial-read count, stored as text. getPages parses it with Integer.parseInt, so a value
     * that is not a number makes getPages throw.
     */
    public String audition;// 试读
    public String creator;
    public String type;
    public List<CatalogChapter> chapters;
    public String cacheKey;
    public String padUrl;
    public String pathUrl;
    public String title;
    /**
     * The flattened list. It is null until getPages builds it, and parseCatalog sets it back to
     * null so the next getPages rebuilds it.
     */
    private List<ChapterContent> pages;
    /**
     * The path of the last parse. parseCatalog compares against it to skip parsing the same file
     * twice.
     */
    public String filePath;

    private BookCatalog() {
        // Starting with an empty list lets getPages on a fresh instance return an empty list
        // rather than fail.
        this.chapters = new ArrayList<CatalogChapter>();
    }

    /**
     * getInstance creates this lazily, and reset sets it back to null.
     */
    private static BookCatalog dataset = null;

    /**
     * 获得实例
     */
    public static BookCatalog getInstance() {
        if (dataset == null) {
            dataset = new BookCatalog();
        }
        return dataset;
    }

    /**
     * 根据文件路径与下载key，取目录部分数据
     *
     * @param filePath
     *            要解析的目录xml文件路径
     * @param cacheKey
     *            下载key
     */
    public void parseCatalog(String filePath, String cacheKey) {
        // A parse is skipped when the path matches the last one, or when the key matches the
        // stored one. For example, a new path with the same key returns at once. Writes below go
        // to dataset, which is the same object as this when the method is called on getInstance().
        if ((this.filePath != null && this.filePath.equals(filePath))
                || (cacheKey != null && cacheKey.equals(dataset.cacheKey))) {
            return;
        }
        FileInputStream is = null;
        try {
            // The path is recorded before parsing. After a failed parse it is cleared, so a second
            // call with the same path parses again, and the chapters are emptied, so getPages
            // shows the failure instead of an earlier book's chapters.
            this.filePath = filePath;
            // Drops the cached flat list so getPages rebuilds it from the newly parsed chapters.
            this.pages = null;
            File file = new File(filePath);
            is = new FileInputStream(file);
            Document doc = XmlUtil.parse(XmlUtil.readStream(is));
            NodeList nodeList = doc.getDocumentElement().getChildNodes();
            int len = nodeList.getLength();
            // Only direct children of the root element are examined, and their names are matched
            // case-sensitively and exactly as written. Whitespace text nodes and unknown elements
            // fall through every branch.
            for (int i = 0; nodeList != null && i < len; i++) {
                Node xmlNode = nodeList.item(i);
                if ("Id".equals(xmlNode.getNodeName())) {
                    dataset.bookId = xmlNode.getTextContent();
                    // The key is stored only when an Id element is present. Without one, the key
                    // shortcut at the top never matches this key.
                    dataset.cacheKey = cacheKey;
                } else if ("Name".equals(xmlNode.getNodeName())) {
                    dataset.name = xmlNode.getTextContent();
                } else if ("Audition".equals(xmlNode.getNodeName())) {
                    dataset.audition = xmlNode.getTextContent();
                } else if ("Creator".equals(xmlNode.getNodeName())) {
                    dataset.creator = xmlNode.getTextContent();
                } else if ("Catalog".equals(xmlNode.getNodeName())) {
                    // Each Catalog element replaces the list, so when a file has several, only the
                    // last one's chapters remain.
                    dataset.chapters = new ArrayList<CatalogChapter>();
                    NodeList chapterNodeList = xmlNode.getChildNodes();
                    for (int j = 0; chapterNodeList != null
                            && j < chapterNodeList.getLength(); j++) {
                        // Skips the text and whitespace nodes between chapter elements.
                        if (chapterNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            dataset.chapters.add(parseChapter(chapterNodeList
                                    .item(j)));
                        }
                    }
                } else if ("type".equals(xmlNode.getNodeName())) {
                    dataset.type = xmlNode.getTextContent();
                } else if ("padUrl".equals(xmlNode.getNodeName())) {
                    dataset.padUrl = xmlNode.getTextContent();
                } else if ("pathurl".equals(xmlNode.getNodeName())) {
                    dataset.pathUrl = xmlNode.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("BookCatalog", "setData... exception = " + e.getMessage());
            this.filePath = null;
            this.chapters = new ArrayList<CatalogChapter>();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解析章
     */
    private CatalogChapter parseChapter(Node chapterNode) {
        // Reads the id, name, link and size attributes before parsing the children. Other
        // attributes are ignored. Each section gets the chapter's name and id, so those must be
        // set first.
        CatalogChapter chapter = new CatalogChapter();
        NamedNodeMap nodeMap = chapterNode.getAttributes();
        NodeList sectionNodeList = chapterNode.getChildNodes();
        chapter.sections = new ArrayList<CatalogSection>();
        if (nodeMap != null) {
            for (int i = 0; i < nodeMap.getLength(); i++) {
                if ("id".equals(nodeMap.item(i).getNodeName())) {
                    chapter.id = nodeMap.item(i).getNodeValue();
                } else if ("name".equals(nodeMap.item(i).getNodeName())) {
                    chapter.name = nodeMap.item(i).getNodeValue();
                } else if ("link".equals(nodeMap.item(i).getNodeName())) {
                    chapter.link = nodeMap.item(i).getNodeValue();
                } else if ("size".equals(nodeMap.item(i).getNodeName())) {
                    chapter.size = nodeMap.item(i).getNodeValue();
                }
            }
        }
        for (int i = 0; i < sectionNodeList.getLength(); i++) {
            if (sectionNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                chapter.sections.add(parseSection(sectionNodeList.item(i),
                                chapter.name, chapter.id));
            }
        }
        return chapter;
    }

    /**
     * 解析节点
     */
    private CatalogSection parseSection(Node sectionNode, String chapterName,
                                        String chapterId) {
        CatalogSection section = new CatalogSection();
        // The section copies its chapter's id and name, which getPages later uses as the key for a
        // section-level entry.
        section.chapterId = chapterId;
        section.chapterName = chapterName;
        NamedNodeMap nodeMap = sectionNode.getAttributes();
        NodeList pageNodeList = sectionNode.getChildNodes();
        section.pages = new ArrayList<ChapterContent>();
        if (nodeMap != null) {
            for (int i = 0; i < nodeMap.getLength(); i++) {
                if ("id".equals(nodeMap.item(i).getNodeName())) {
                    section.id = nodeMap.item(i).getNodeValue();
                } else if ("name".equals(nodeMap.item(i).getNodeName())) {
                    section.name = nodeMap.item(i).getNodeValue();
                } else if ("qflag".equals(nodeMap.item(i).getNodeName())) {
                    // Only the exact text "true" sets the flag. "TRUE" or a missing attribute
                    // leaves it false.
                    section.flagged = ("true".equals(nodeMap.item(i)
                            .getNodeValue()) ? true : false);
                } else if ("link".equals(nodeMap.item(i).getNodeName())) {
                    section.link = nodeMap.item(i).getNodeValue();
                } else if ("size".equals(nodeMap.item(i).getNodeName())) {
                    section.size = nodeMap.item(i).getNodeValue();
                }
            }
        }
        for (int i = 0; i < pageNodeList.getLength(); i++) {
            if (pageNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                // The arguments map positionally: the section name becomes sectionName, the
                // section id becomes baseUrl, and the chapter id becomes header. Each page is
                // therefore keyed by its chapter id and carries its section id in baseUrl.
                section.pages.add(parsePage(pageNodeList.item(i), section.name,
                        chapterName, section.id, chapterId));
            }
        }
        return section;
    }

    /**
     * 解析页
     */
    private ChapterContent parsePage(Node pageNode, String sectionName,
                                     String chapterName, String baseUrl, String header) {
        // Stays null for non-element nodes. Both callers pass only element nodes.
        ChapterContent page = null;
        if (pageNode.getNodeType() == Node.ELEMENT_NODE) {
            page = new ChapterContent();
            if (header == null) {
                // 如果父结点索引为空，设置为空
                page.setKey("");
            } else {
                page.setKey(header);
            }
            // The fields hold other data than their names suggest. contentName is the page text,
            // coverUrl is the section name and htmlDir is the chapter name.
            page.contentName = pageNode.getTextContent();
            page.coverUrl = sectionName;
            page.htmlDir = chapterName;
            page.baseUrl = baseUrl;
            NamedNodeMap nodeMap = pageNode.getAttributes();
            if (nodeMap != null) {
                for (int i = 0; i < nodeMap.getLength(); i++) {
                    if ("id".equals(nodeMap.item(i).getNodeName())) {
                        // bookId holds the page's own id attribute. getPages looks up saved
                        // positions with it, and indexOfPage matches on it.
                        page.bookId = nodeMap.item(i).getNodeValue();
                    } else if ("qflag".equals(nodeMap.item(i).getNodeName())) {
                        page.loaded = ("true".equals(nodeMap.item(i)
                                .getNodeValue()) ? true : false);
                    } else if ("link".equals(nodeMap.item(i).getNodeName())) {
                        page.contentPath = nodeMap.item(i).getNodeValue();
                    } else if ("size".equals(nodeMap.item(i).getNodeName())) {
                        // The size attribute is stored in chapterId. formatProgress later uses it
                        // as the entry's weight.
                        page.chapterId = nodeMap.item(i).getNodeValue();
                    }
                }
            }

        }
        return page;
    }

    public List<ChapterContent> getPages() {
        int audition = 0;// 试读页数
        if (StringUtil.isNotEmpty(this.audition)) {
            audition = Integer.parseInt(this.audition);
        }
        if (pages == null) {
            // The record key combines the current text size and line spacing, for example size 18
            // and spacing 10 give "size18line10". Saved positions therefore apply only to the
            // layout they were measured for.
            String size = "" + AppPreferences.getInstance().getReadTextSize();
            String lineSpacing = "" + AppPreferences.getInstance()
                    .getLineSpacing();
            String key = "size" + size + "line" + lineSpacing;
            ReadRecordDao dao = new ReadRecordDao();
            Map<String, Integer> records = dao.getPageWidths(this.cacheKey, ""
                    + key);
            pages = new ArrayList<ChapterContent>();
            // Flattening follows three cases. A chapter with no sections but a link becomes one
            // entry with pageCount 2. A section with no pages but a link becomes one entry with
            // pageCount 1. Every parsed page is added as it is. A chapter with neither sections
            // nor a link contributes no entry of its own.
            for (int i = 0; i < this.chapters.size(); i++) {
                if (this.chapters.get(i).sections.size() == 0
                        && StringUtil.isNotEmpty(this.chapters.get(i).link)) {
                    ChapterContent page = new ChapterContent();
                    page.coverUrl = this.chapters.get(i).name;
                    page.bookId = this.chapters.get(i).id;
                    page.baseUrl = this.chapters.get(i).id;
                    page.contentPath = this.chapters.get(i).link;
                    page.chapterId = this.chapters.get(i).size;
                    page.contentName = this.chapters.get(i).name;
                    page.pageCount = 2;
                    page.htmlDir = this.chapters.get(i).name;
                    page.setKey(this.chapters.get(i).id);
                    Integer record = records.get(page.bookId);
                    // Only a positive saved position is applied, so a stored 0 leaves the entry's
                    // default index.
                    if (record != null && record > 0) {
                        page.currentIndex = record;
                    }
                    // The trial counter is spent per chapter-level entry and per section, not per
                    // page. For example, with audition 2, a link-only chapter is hidden and takes
                    // 1. Then a first section with three pages takes the other, and all three
                    // pages are hidden, while the next section is not.
                    if (audition > 0) {
                        page.hidden = true;
                        audition--;
                    }
                    pages.add(page);
                }
                for (int j = 0; j < this.chapters.get(i).sections.size(); j++) {
                    // The flag is decided before the section's own entry or pages are checked. A
                    // section that adds nothing still uses up one unit of the trial count.
                    boolean auditionSection = false;
                    if (audition > 0) {
                        auditionSection = true;
                        audition--;
                    }
                    if (this.chapters.get(i).sections.get(j).pages.size() == 0
                            && StringUtil
                            .isNotEmpty(this.chapters.get(i).sections
                                    .get(j).link)) {
                        ChapterContent page = new ChapterContent();
                        page.coverUrl = this.chapters.get(i).sections
                                .get(j).name;
                        page.bookId = this.chapters.get(i).sections
                                .get(j).id;
                        page.baseUrl = this.chapters.get(i).sections
                                .get(j).id;
                        page.contentPath = this.chapters.get(i).sections
                                .get(j).link;
                        page.chapterId = this.chapters.get(i).sections
                                .get(j).size;
                        page.contentName = this.chapters.get(i).sections
                                .get(j).name;
                        page.pageCount = 1;
                        page.htmlDir = this.chapters.get(i).sections
                                .get(j).name;
                        page.setKey(this.chapters.get(i).sections
                                .get(j).chapterId);
                        Integer record = records.get(page.bookId);

                        if (record != null && record > 0) {
                            page.currentIndex = record;
                        }
                        if (auditionSection) {
                            page.hidden = true;
                        }
                        page.loaded = this.chapters.get(i).sections
                                .get(j).flagged;
                        pages.add(page);
                    }
                    for (int k = 0; k < this.chapters.get(i).sections
                            .get(j).pages.size(); k++) {
                        // These are the same objects stored in the section, so setting
                        // currentIndex and hidden here also changes them in the catalog tree.
                        ChapterContent page = this.chapters.get(i).sections
                                .get(j).pages.get(k);
                        Integer record = records.get(page.bookId);
                        if (record != null && record > 0) {
                            page.currentIndex = record;
                        }
                        if (auditionSection) {
                            page.hidden = true;
                        }
                        pages.add(page);
                    }
                }
            }
        }
        // Later calls return the cached list even if text size or line spacing has changed. Only a
        // new parse clears it.
        return pages;
    }

    public void clearPageRefs() {
        // Iterates the cached list directly, so getPages must have built it before this is called.
        for (ChapterContent page : pages) {
            page.chapters = null;
            page.labels = null;
        }
    }

    public void releaseDistantPages(int currentIndex) {
        int pageSize = pages != null ? pages.size() : 0;
        for (int index = 0; index < pageSize; index++) {
            // Keeps the current entry and its immediate neighbors. For currentIndex 5, entries 4,
            // 5 and 6 keep their chapters and all others are released. A null list does nothing.
            if (index < currentIndex - 1 || index > currentIndex + 1) {
                ChapterContent pageElement = pages.get(index);
                pageElement.releaseChapters();
            }
        }
    }

    /**
     * 清理 dataSet
     */
    public static void reset() {
        if (dataset != null) {
            if (dataset.pages != null) {
                // Clearing the lists before dropping the instance also empties any list a caller
                // still holds from getPages or the chapters field.
                dataset.pages.clear();
            }
            if (dataset.chapters != null) {
                dataset.chapters.clear();
            }
        }
        dataset = null;
    }

    /**
     * 根据 chapterIdx， labelIdx，判断 book和labelchapter是否存在
     */
    public static boolean isValidPosition(Context context, int chapterIndex, int labelIdx) {
        // Bounds are checked first. Then the entry must yield non-empty labels and page elements,
        // and labelIdx must fall inside the labels. Any exception while loading them also gives
        // false.
        if (getInstance().getPages() == null
                || getInstance().getPages().size() <= chapterIndex
                || chapterIndex < 0 || labelIdx < 0) {
            return false;
        }
        try {
            List<LineSpan> labels = getInstance().getPages()
                    .get(chapterIndex).getLabels(context);
            List<PageElement> pageElements = getInstance()
                    .getPages().get(chapterIndex)
                    .getChapters(context);
            if (labels == null || labels.size() == 0 || pageElements == null
                    || pageElements.size() == 0 || labelIdx < 0
                    || labelIdx >= labels.size()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String formatProgress(Context context, int chapterIdx, int labelIdx) {
        float allPages = 0;
        float headPages = 0;
        float chapterPages = 0;
        String progress = "";
        try {
            // The label check reads the labels field directly, so it fails unless the entry's
            // labels are already loaded. The later calculation calls getLabels(context) instead.
            if (chapterIdx < 0
                    || labelIdx < 0
                    || getInstance().getPages() == null
                    || getInstance().getPages().size() <= chapterIdx
                    || getInstance().getPages().get(chapterIdx).labels == null
                    || getInstance().getPages().get(chapterIdx).labels
                    .size() <= labelIdx) {
                return progress;
            }
            boolean canFormat = true;
            for (int i = 0; i < getInstance().getPages().size(); i++) {
                if (StringUtil.isNotEmpty(getInstance()
                        .getPages().get(i).chapterId)) {
                    // Each entry's chapterId, the size attribute, serves as its weight. If any
                    // entry lacks one, the result is an empty string, and a value that is not a
                    // number lands in the catch, which also gives an empty string.
                    allPages += Long.parseLong(getInstance().getPages()
                            .get(i).chapterId);
                    if (chapterIdx > i) {
                        headPages += Long.parseLong(getInstance().getPages()
                                .get(i).chapterId);
                    } else if (chapterIdx == i) {
                        chapterPages += Long.parseLong(getInstance().getPages()
                                .get(i).chapterId);
                    }
                } else {
                    canFormat = false;
                    break;
                }
            }
            if (canFormat) {
                float progressFloat = 0;
                if (chapterIdx == getInstance().getPages().size() - 1
                        && getInstance().getPages().get(chapterIdx)
                        .getLabels(context).size() - 1 == labelIdx) {
                    // The last label of the last entry is forced to 100, so the reader sees
                    // completion even though the formula only counts labels before the current
                    // one.
                    progressFloat = 100;
                } else {
                    // Progress is the weight of earlier entries plus the current entry's weight
                    // scaled by labelIdx over its label count, all over the total weight. Weights
                    // 100, 300 and 600 with chapterIdx 1 and label 2 of 4 give (100/1000 +
                    // 300/1000 × 0.5) × 100 = 25, shown as "25.00".
                    progressFloat = (headPages / allPages + (chapterPages / allPages)
                            * (labelIdx / (float) getInstance().getPages()
                            .get(chapterIdx).getLabels(context).size())) * 100;
                }
                // The pattern keeps two decimals. The separator follows the default locale.
                DecimalFormat df = new DecimalFormat("##0.00");
                progress = df.format(progressFloat);
            } else {
                progress = "";
            }
            // A total weight of zero gives 0/0. This check turns that not-a-number result into an
            // empty string.
            if (progress.toLowerCase(Locale.getDefault()).contains("nan")) {
                progress = "";
            }
            return progress;

        } catch (Exception e) {
            progress = "";
        }
        return progress;
    }

    /**
     * The pages keyed by their section id (baseUrl), the chapter id a bookmark stores.
     */
    public Map<String, ChapterContent> getChapterMap() {
        Map<String, ChapterContent> map = new java.util.HashMap<String, ChapterContent>();
        for (ChapterContent page : getPages()) {
            // Building the map calls getPages and so builds the list if needed. Entries that share
            // a baseUrl overwrite each other, so the last one wins. Chapter-level entries use the
            // chapter id as their baseUrl.
            map.put(page.baseUrl, page);
        }
        return map;
    }

    public int indexOfPage(String pageId) {
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                // The match ignores case and returns the first hit. When the list has not been
                // built, the result is -1 and the list is not built.
                if (pages.get(i).bookId.equalsIgnoreCase(pageId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
