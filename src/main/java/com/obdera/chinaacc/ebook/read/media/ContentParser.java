/*
 * Turns a chapter's HTML into a flat list of PageElement objects and then lays them out into line
 * spans. parseHtml stores the chapter config in a static field, may refresh its exercise-record
 * flag, and walks the body's children. parseElement recurses through each element and maps tables,
 * images, question buttons, video and record tags, line breaks and text leaves to typed elements,
 * each with a kind code and a hyphen-joined source path. layoutPages then measures the elements in
 * order and appends a LineSpan wherever measuring starts a new span.
 */
package com.obdera.chinaacc.ebook.read.media;

import android.content.Context;
import android.graphics.Point;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.LineSpan;
import com.obdera.chinaacc.ebook.read.data.ReaderStyle;
import com.obdera.chinaacc.ebook.read.layout.ImageElement;
import com.obdera.chinaacc.ebook.read.layout.Line;
import com.obdera.chinaacc.ebook.read.layout.PageButtonElement;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.layout.Paragraph;
import com.obdera.chinaacc.ebook.read.layout.RecordElement;
import com.obdera.chinaacc.ebook.read.layout.TextElement;
import com.obdera.chinaacc.ebook.read.layout.TextRun;
import com.obdera.chinaacc.ebook.read.layout.VideoElement;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * 内容解析工具类
 * 
 */
public class ContentParser {
	/**
	 * Set by each parseHtml call before any parseElement runs; parseElement reads downloaded from
	 * it, so it always reflects the latest chapter parsed.
	 */
	private static ChapterContent config; // 配置内容样式对象

	/**
	 * 把html内容拆分成段落，每一个段落由多个element组成
	 */
	public static void parseHtml(Context context, String html, List<PageElement> elements, List<LineSpan> spans, String bookUrl, ChapterContent config) {
		// Null, empty or the literal text null leave elements, spans and the static config
		// untouched.
		if (null == html || "".equals(html) || "null".equals(html)) {
			return;
		}
		ContentParser.config = config;

		Element htmlElem = Jsoup.parse(html).body();
		List bodyElems = htmlElem.children();

		// A body plabel that parses as an integer of zero or more turns off the interleaved-text
		// paths here and in parseElement, so loose text between child elements is dropped.
		// Non-numeric or negative values leave the flag false.
		String htmlId = htmlElem.attr("plabel");
		boolean isHtmlIdLegal = false;
		try {
			if (StringUtil.isNotEmpty(htmlId)) {
				Integer tmp = Integer.parseInt(htmlId);
				isHtmlIdLegal = (tmp >= 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isHtmlIdLegal = false;
		}

		// 记录已答过题的页面标识
		if (config.loaded) {
			// When config.loaded is set, pageCount 0 looks up records by config.bookId and
			// pageCount 1 by config.baseUrl; any other count keeps the previous downloaded value.
			if (config.pageCount == 0) {
				config.downloaded = new ExamDao().hasExerciseRecord(PageExtra.getUserId(), ReadActivity.bookId, null, config.bookId, null, null);
			} else {
				if (config.pageCount == 1) {
					config.downloaded = new ExamDao().hasExerciseRecord(PageExtra.getUserId(), ReadActivity.bookId, config.baseUrl, null, null, null);
				}
			}
		}

		// Taken when the body has more nodes than elements, meaning bare text sits between tags.
		// Text nodes become hidden, non-clickable elements, and each other node consumes the next
		// element child in order. Every item uses its node position as its source, so text, p,
		// text gives 0, 1, 2.
		if (null != bodyElems && htmlElem.childNodeSize() > bodyElems.size() && bodyElems.size() > 0 && !isHtmlIdLegal) {
			List<Node> bodyNodes = htmlElem.childNodes();
			int index = 0;
			for (int i = 0; i < bodyNodes.size(); i++) {
				Node nd = (Node) bodyNodes.get(i);
				if (nd.nodeName() != null && nd.nodeName().equalsIgnoreCase("#text")) {
					TextElement minElem = new TextElement();
					minElem.source = String.valueOf(i);
					minElem.kind = 0;
					minElem.visible = false;
					minElem.clickable = false;
					minElem.label = nd.nodeName().toLowerCase(Locale.getDefault());
					minElem.text = decodeEntities(nd.toString().trim());
					elements.add(minElem);
				} else {
					if (index < bodyElems.size()) {
						parseElement((Element) bodyElems.get(index), String.valueOf(i), elements, bookUrl, isHtmlIdLegal, false, false);
						index++;
					}
				}
			}
		} else if (null != bodyElems && bodyElems.size() > 0) {
			for (int i = 0; i < bodyElems.size(); i++) {
				parseElement((Element) bodyElems.get(i), String.valueOf(i), elements, bookUrl, isHtmlIdLegal, false, false);
			}
		} else {
			// With no element children, the whole body text becomes one element whose source is
			// the raw plabel, which may be empty.
			TextElement minElem = new TextElement();
			minElem.source = htmlId;
			minElem.kind = 0;
			minElem.label = htmlElem.nodeName().toLowerCase(Locale.getDefault());
			minElem.text = decodeEntities(htmlElem.text());
			elements.add(minElem);
		}

		// 对正文中每个节点进行排列，形成内容界面
		layoutPages(context, elements, spans);
	}

	private static void layoutPages(Context context, List<PageElement> elements, List<LineSpan> spans) {
		if (elements == null || elements.size() == 0) {
			return;
		}
		// Every span starts x at the side margin, and the first span always begins at element 0
		// with top 0.
		Point point = new Point();
		point.x = ReaderStyle.getSideMargin();
		point.y = 0;
		spans.add(new LineSpan(0, 0));
		// 对每个元素执行测量方法，如果返回的x为-1988，则创建新的行区间
		int lineTop = 0;
		int i = 0;
		do {
			// On the sentinel x, i is not advanced: the same element is measured again from the
			// margin with lineTop set to the returned y. Any other result resets lineTop to 0, so
			// a carried top applies to one measurement only.
			point = elements.get(i).measure(context, point, lineTop);
			if (point.x == -1988) {
				lineTop = point.y;
				spans.add(new LineSpan(i, lineTop));
				point.x = ReaderStyle.getSideMargin();
				point.y = 0;
			} else {
				lineTop = 0;
				i++;
			}
		} while (i < elements.size());
	}

	// 解析具体标签
	private static void parseElement(Element ele, String eleIndex, List<PageElement> minElems, String url, boolean isHtmlIdLegal, boolean first, boolean end) {
		// 表格解析
		if (ele.nodeName().equalsIgnoreCase("table")) {
			// A table becomes one kind 2 Paragraph that is added before its rows are filled. Rows
			// become Lines and cells become TextRuns, and elements nested in a cell go to
			// run.children rather than the main list.
			Paragraph parElem = new Paragraph();
			parElem.kind = 2;
			if (!StringUtil.isEmpty(ele.attr("plabel"))) {
				parElem.source = ele.attr("plabel");
			} else {
				parElem.source = eleIndex;
			}
			parElem.label = ele.nodeName().toLowerCase(Locale.getDefault());
			parElem.lines = new ArrayList<Line>();
			minElems.add(parElem);
			// If any child is a tbody, the first one found supplies the rows and all other table
			// children are ignored.
			List trows = ele.children();
			if (null != trows && trows.size() > 0) {
				for (int i = 0; i < trows.size(); i++) {
					// 存在tbody时改用其子元素作为行
					if (((Element) trows.get(i)).nodeName().equalsIgnoreCase("tbody")) {
						trows = ele.child(i).children();
						break;
					}
				}
			}
			if (null != trows && trows.size() > 0) {
				for (int i = 0; i < trows.size(); i++) {
					if (((Element) trows.get(i)).nodeName().equalsIgnoreCase("tr")) {
						Line line = new Line();
						line.segments = new ArrayList<TextRun>();
						// The table's own plabel, not the row's, picks the scheme. With it, rows
						// and cells copy their own plabel, or empty if they have none. Without it,
						// labels are positional: table 3, row 1, cell 2 gives 3-1-2, and that
						// cell's first child is 3-1-2-0.
						if (!StringUtil.isEmpty(ele.attr("plabel"))) {
							line.label = ((Element) trows.get(i)).attr("plabel");
						} else {
							line.label = eleIndex + "-" + Integer.toString(i);
						}
						List tds = ((Element) trows.get(i)).children();
						for (int m = 0; m < tds.size(); m++) {
							TextRun run = new TextRun();
							run.text = decodeEntities(((Element) tds.get(m)).text());

							if (!StringUtil.isEmpty(ele.attr("plabel"))) {
								run.tag = ((Element) tds.get(m)).attr("plabel");
							} else {
								run.tag = line.label + "-" + Integer.toString(m);
							}
							List child = ((Element) tds.get(m)).children();
							if (null != child && child.size() > 0) {
								for (int j = 0; j < child.size(); j++) {
									parseElement((Element) child.get(j), run.tag + "-" + Integer.toString(j), run.children, url, isHtmlIdLegal, false, false);
								}
							}
							line.segments.add(run);
						}
						parElem.lines.add(line);
					}
				}
			}
		} else if (ele.nodeName().equalsIgnoreCase("img")) { // 图片标签
			ImageElement imgElem = new ImageElement();
			imgElem.imageUrl = url;
			imgElem.kind = 1;
			if (!StringUtil.isEmpty(ele.attr("plabel"))) {
				imgElem.source = ele.attr("plabel");
			} else {
				imgElem.source = eleIndex;
			}
			imgElem.label = ele.nodeName().toLowerCase(Locale.getDefault());
			String src = ele.attr("src");

			if (src.startsWith("http://")) {
				String[] chips = src.replace("//", "/").split("/");
				if (chips.length > 2) {
					imgElem.imagePath = "../" + chips[chips.length - 2] + "/" + chips[chips.length - 1];
				} else {
					imgElem.imagePath = "";
				}
			} else {
				imgElem.imagePath = src;
			}
			minElems.add(imgElem);
		} else if (ele.nodeName().equalsIgnoreCase("cdel_question") || ele.nodeName().equalsIgnoreCase("cdel_paper")) {
			// Question and paper tags become kind 3 buttons. highlighted copies the single
			// downloaded flag set by parseHtml, so every button in a chapter shows the same state.
			PageButtonElement btnElem = new PageButtonElement();
			btnElem.kind = 3;
			if (!StringUtil.isEmpty(ele.attr("plabel"))) {
				btnElem.source = ele.attr("plabel");
			} else {
				btnElem.source = eleIndex;
			}
			btnElem.label = ele.nodeName().toLowerCase(Locale.getDefault());
			btnElem.imagePath = ele.attr("src");
			btnElem.url = ele.attr("id");
			// 已答过题使图标高亮显示
			btnElem.highlighted = config.downloaded;
			minElems.add(btnElem);
		} else if (ele.nodeName().equalsIgnoreCase("cdel_mobileclass")) {
			VideoElement videoElem = new VideoElement();
			videoElem.kind = 4;
			if (!StringUtil.isEmpty(ele.attr("plabel"))) {
				videoElem.source = ele.attr("plabel");
			} else {
				videoElem.source = eleIndex;
			}
			videoElem.label = ele.nodeName().toLowerCase(Locale.getDefault());
			videoElem.videoUrl = ele.attr("cwid");
			videoElem.videoTitle = ele.attr("videoid");
			videoElem.videoPath = ele.attr("pointid");
			videoElem.videoCover = ele.attr("vodeoname");
			minElems.add(videoElem);
			// 有视频名称时，额外添加一个文本链接
			if (null != videoElem.videoCover && videoElem.videoCover.trim().length() > 0) {
				TextElement elem1 = new TextElement();
				elem1.kind = 0;
				// The link's source joins the video's source and videoTitle with no separator, so
				// 5 and v12 give 5v12.
				elem1.source = videoElem.source + videoElem.videoTitle;
				elem1.label = "cdel_video";
				elem1.text = videoElem.videoCover;
				elem1.visible = false;
				elem1.clickable = true;
				minElems.add(elem1);
			}
		} else if (ele.nodeName().equalsIgnoreCase("cdel_videoes")) {
			RecordElement audioElem = new RecordElement();
			audioElem.kind = 5;
			if (!StringUtil.isEmpty(ele.attr("plabel"))) {
				audioElem.source = ele.attr("plabel");
			} else {
				audioElem.source = eleIndex;
			}
			audioElem.label = ele.nodeName().toLowerCase(Locale.getDefault());
			audioElem.path = ele.attr("videourl");
			audioElem.url = ele.attr("videoname");
			audioElem.fileName = ele.attr("oldname");
			minElems.add(audioElem);
		} else if (ele.nodeName().equalsIgnoreCase("br")) {
			TextElement brElem = new TextElement();
			brElem.kind = 0;
			brElem.label = ele.nodeName().toLowerCase(Locale.getDefault());
			brElem.visible = true;
			brElem.clickable = false;
			brElem.source = eleIndex;
			brElem.text = "";
			minElems.add(brElem);
		} else {
			List nextSiblings = ele.children();
			// Wrapping the name in commas forces an exact match: p finds ,p, but pre does not.
			// Block tags set both flags, which then reach only the first and last descendants.
			if (",h1,h2,h3,h4,h5,h6,p,".contains("," + ele.nodeName().toLowerCase(Locale.getDefault()) + ",")) {
				first = true;
				end = true;
			}
			// Uses the same interleaving as parseHtml, but skips whitespace-only text and extends
			// the parent path, as in 2-0 and 2-1. A text node is visible only as a block's first
			// node and clickable only as its last.
			if (ele.childNodeSize() > nextSiblings.size() && nextSiblings.size() > 0 && !isHtmlIdLegal) {
				List<Node> nextNodes = ele.childNodes();
				int index = 0;
				for (int i = 0; i < nextNodes.size(); i++) {
					Node nd = nextNodes.get(i);
					if (nd.nodeName() != null && nd.nodeName().equalsIgnoreCase("#text")) {
						String nodeStr = decodeEntities(nd.toString());
						if (StringUtil.isNotEmpty(nodeStr.trim())) {
							TextElement minElem = new TextElement();
							minElem.source = eleIndex + "-" + Integer.toString(i);
							minElem.kind = 0;
							minElem.label = nd.nodeName().toLowerCase(Locale.getDefault());
							minElem.visible = (first && i == 0);
							minElem.clickable = (end && i == (nextNodes.size() - 1));
							minElem.text = nodeStr;
							minElems.add(minElem);
						}
					} else {
						if (index < nextSiblings.size()) {
							parseElement((Element) nextSiblings.get(index), eleIndex + "-" + Integer.toString(i), minElems, url, isHtmlIdLegal, first && i == 0, end && i == (nextNodes.size() - 1));
							index++;
						}
					}
				}
			} else if (null != nextSiblings && nextSiblings.size() > 0) {
				for (int i = 0; i < nextSiblings.size(); i++) {
					parseElement((Element) nextSiblings.get(i), eleIndex + "-" + Integer.toString(i), minElems, url, isHtmlIdLegal, first && i == 0, end && i == (nextSiblings.size() - 1));
				}
			} else {
				// A leaf element becomes one text element unless its text is blank, and it keeps
				// href as altText.
				String nodeStr = decodeEntities(ele.text());

				if (StringUtil.isNotEmpty(nodeStr.trim())) {
					TextElement minElem = new TextElement();
					if (!StringUtil.isEmpty(ele.attr("plabel"))) {
						minElem.source = ele.attr("plabel");
					} else {
						minElem.source = eleIndex;
					}
					minElem.kind = 0;
					minElem.label = ele.nodeName().toLowerCase(Locale.getDefault());
					minElem.visible = first;
					minElem.clickable = end;
					minElem.text = nodeStr;
					minElem.altText = ele.attr("href");
					minElems.add(minElem);
				}
			}
		}
	}

	// 解析一些干扰符号
	public static String decodeEntities(String in) {
		// The replacements run in this order, so &amp;lt; becomes &lt; rather than <. Null or
		// empty input returns an empty string.
		return StringUtil.isNotEmpty(in) ? in.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&times;", "×").replace("&divide;", "÷").replace("&middot;", "·") : "";
	}

}
