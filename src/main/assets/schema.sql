-- Database schema of the app, run once by the framework's DatabaseManager when the database is first opened.
-- Tables and columns are the ones the app's DAOs and providers read and write.
-- Column names keep the case that the code reads them with (cursor column lookups are case sensitive).
-- Columns that app/database/SchemaUpgrader adds on upgrade are part of the base tables here.
-- SchemaUpgrader checks each table's CREATE text before every ALTER, so it skips them on a new database.
-- QZ_MEMBER_QUESTION is left out on purpose: only SchemaUpgrader names it, and if it exists the upgrader
-- replaces QZ_QUESTION with a copy of it.
-- jpush_history is not here: it lives in its own database helper.

-- Accounts saved on this device. _id holds the user id.
CREATE TABLE USER (
    _id TEXT PRIMARY KEY,
    UserName TEXT,
    UserPsw TEXT,
    LastLoginTime TEXT
);

-- Majors (subjects) from the major list request.
CREATE TABLE major (
    majorid TEXT,
    majorname TEXT,
    majorpic TEXT,
    majorseqence INTEGER,
    majimgpath TEXT
);

-- Book details.
CREATE TABLE book (
    bookid TEXT,
    bookmajorid TEXT,
    booktopicid TEXT,
    bookmajorname TEXT,
    bookname TEXT,
    bookurl TEXT,
    bookauthor TEXT,
    bookintroauthor TEXT,
    bookpublisher TEXT,
    bookpublishdate TEXT,
    bookpage TEXT,
    bookcontent TEXT,
    bookinitprice TEXT,
    bookprice TEXT,
    bookrecommend TEXT,
    bookcanusecard INTEGER,
    bookoos INTEGER,
    bookisbn TEXT,
    good_rep_per TEXT,
    good_rep_value TEXT
);

-- Books on a user's shelf.
CREATE TABLE book_shelf (
    bookid TEXT,
    uid TEXT,
    isshow INTEGER,
    isbuy INTEGER,
    updatetime TEXT,
    closebookTime TEXT,
    closebookTag TEXT,
    iserratum TEXT,
    erratumtime TEXT,
    readtimes TEXT
);

-- Book downloads and their state.
CREATE TABLE book_download (
    bookid TEXT,
    uid TEXT,
    bookname TEXT,
    downloadurl TEXT,
    isdownload INTEGER,
    downloadsize INTEGER,
    loadState INTEGER,
    fileSize INTEGER,
    type TEXT
);

-- Errata of downloaded books.
CREATE TABLE book_erratum (
    uid TEXT,
    bookid TEXT,
    pieceid TEXT,
    piecename TEXT,
    chapterid TEXT,
    chaptername TEXT,
    sectionid TEXT,
    sectionname TEXT,
    beforecontent TEXT,
    aftercontent TEXT,
    erratumtime TEXT,
    htmlurl TEXT
);

-- Recommended apps.
CREATE TABLE moreapp (
    appId TEXT,
    packageName TEXT,
    appName TEXT,
    appNameRecommend TEXT,
    platForm TEXT,
    siteName TEXT,
    downloadLink TEXT,
    appUrl TEXT,
    orderShow INTEGER
);

-- Old system messages. message is the read flag ("0" unread, 1 read).
CREATE TABLE msg_push (
    title TEXT,
    message TEXT,
    updateTime TEXT
);

-- Last reading position per user and book.
CREATE TABLE read_position_record (
    user_id TEXT,
    book_id TEXT,
    pid TEXT,
    html_index INTEGER,
    progress TEXT
);

-- Page bookmarks. Defaults as SchemaUpgrader adds them.
CREATE TABLE bookmark (
    mark_id TEXT,
    book_id TEXT,
    html_index INTEGER,
    pid TEXT,
    content TEXT,
    date TEXT,
    uid TEXT,
    progress TEXT,
    piece_id TEXT,
    chapter_id TEXT,
    section_id TEXT,
    action_id TEXT,
    issyncs INTEGER DEFAULT -1,
    execflag INTEGER DEFAULT 1,
    ebookinner_id TEXT
);

-- Marks in the reader (wave lines, highlights, note anchors, questions). Defaults as SchemaUpgrader adds them.
CREATE TABLE user_action_record (
    pid TEXT,
    oid TEXT,
    sid TEXT,
    chapter_name TEXT,
    chapter_id TEXT,
    date TEXT,
    user_id TEXT,
    book_id TEXT,
    page_index INTEGER,
    position TEXT,
    json_text TEXT,
    type INTEGER,
    content TEXT,
    noteContent TEXT,
    piece_id TEXT,
    piece_name TEXT,
    section_id TEXT,
    action_id TEXT,
    issyncs INTEGER DEFAULT 0,
    execflag INTEGER DEFAULT 1,
    ebookinner_id TEXT
);

-- Reader notes. Defaults as SchemaUpgrader adds them.
CREATE TABLE user_note (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    note_id TEXT,
    submit_date TEXT,
    note_content TEXT,
    book_id TEXT,
    book_name TEXT,
    chapter_id TEXT,
    chapter_name TEXT,
    selection_id TEXT,
    selection_name TEXT,
    oid TEXT,
    action_id TEXT,
    issyncs INTEGER DEFAULT 0,
    execflag INTEGER DEFAULT 1
);

-- Paragraph widths per book and text size.
CREATE TABLE book_pageInfo (
    book_id TEXT,
    text_size TEXT,
    widths TEXT
);

-- Chapter and section names, looked up by id.
CREATE TABLE chapter (
    id TEXT,
    name TEXT
);

CREATE TABLE section (
    id TEXT,
    name TEXT
);

-- Shopping cart.
CREATE TABLE shopp_cart (
    bookid TEXT,
    bookname TEXT,
    bookprice TEXT,
    bookoldprice TEXT,
    bookimage TEXT
);

-- The user's questions to teachers (FAQ), drafts included.
CREATE TABLE user_faq (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    faq_id TEXT,
    submit_date TEXT,
    faq_content TEXT,
    answer_content TEXT,
    answer_date TEXT,
    is_answer TEXT,
    answerer TEXT,
    book_id TEXT,
    book_name TEXT,
    chapter_id TEXT,
    chapter_name TEXT,
    selection_id TEXT,
    selection_name TEXT,
    quote_content TEXT,
    question_id TEXT,
    is_read TEXT,
    faq_type TEXT,
    is_draft TEXT,
    oid TEXT,
    old_content TEXT,
    is_topic TEXT,
    topic_id TEXT,
    board_id TEXT
);

-- Question practice: which questions a user has done.
CREATE TABLE QZ_EXERCISE_RECORD (
    uid TEXT,
    ebookID TEXT,
    chapterID TEXT,
    sectionID TEXT,
    paperID TEXT,
    questionID TEXT
);

-- Question practice: last update time per book.
CREATE TABLE QZ_MEMBER_BOOK_UPDATE (
    uid TEXT,
    ebookID TEXT,
    time TEXT
);

-- Question practice: chapters of a user's exam book.
CREATE TABLE QZ_MEMBER_CHAPTER (
    uid TEXT,
    ebookID TEXT,
    chapterID TEXT,
    chapterName TEXT,
    quesCnt INTEGER
);

-- Question practice: a user's exam books (read through ExamEbookProvider).
CREATE TABLE QZ_MEMBER_EBOOK (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid TEXT,
    ebookID TEXT,
    ebookName TEXT,
    ebookIcon TEXT,
    quesCnt INTEGER
);

-- Question practice: wrong answers not yet uploaded.
CREATE TABLE QZ_MEMBER_ERROR_RECORD (
    uid TEXT,
    questionID TEXT,
    user_answer TEXT,
    createTime TEXT,
    ebookID TEXT,
    chapterID TEXT,
    sectionID TEXT
);

-- Question practice: favourite questions.
CREATE TABLE QZ_MEMBER_FAV_QUES (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    questionID TEXT,
    userID TEXT,
    bookID TEXT,
    chapterID TEXT,
    sectionID TEXT,
    chapterName TEXT,
    sectionName TEXT,
    createTime TEXT,
    isRecycle INTEGER,
    isUpload INTEGER,
    isDelete INTEGER,
    user_answer TEXT
);

-- Question practice: mistaken questions.
CREATE TABLE QZ_MEMBER_MIS_QUES (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    questionID TEXT,
    userID TEXT,
    bookID TEXT,
    chapterID TEXT,
    sectionID TEXT,
    chapterName TEXT,
    sectionName TEXT,
    createTime TEXT,
    isRecycle INTEGER,
    isUpload INTEGER,
    isDelete INTEGER,
    user_answer TEXT
);

-- Question practice: sections of a user's exam book.
CREATE TABLE QZ_MEMBER_SECTION (
    uid TEXT,
    ebookID TEXT,
    chapterID TEXT,
    sectionID TEXT,
    sectionName TEXT,
    quesCnt INTEGER
);

-- Question practice: last update time per chapter and section.
CREATE TABLE QZ_MEMBER_UPDATE (
    uid TEXT,
    chapterID TEXT,
    sectionID TEXT,
    time TEXT
);

-- Questions. parentID is 0 for a top-level question.
CREATE TABLE QZ_QUESTION (
    questionID TEXT,
    quesTypeID INTEGER,
    createTime TEXT,
    limitMinute TEXT,
    lecture TEXT,
    answer TEXT,
    score REAL,
    splitScore TEXT,
    creator TEXT,
    content TEXT,
    modifyStatus TEXT,
    parentID TEXT,
    quesViewType INTEGER,
    paperid TEXT,
    chapterid TEXT,
    ebookid TEXT,
    analysis TEXT,
    sequence TEXT,
    sectionID TEXT,
    user_answer TEXT,
    uid TEXT
);

-- History of a user's wrong answers to a question.
CREATE TABLE QZ_QUESTION_MISTAKE_RECORD (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    questionId TEXT,
    createTime TEXT,
    userOption TEXT,
    userId TEXT
);

-- Answer options of questions.
CREATE TABLE QZ_QUESTION_OPTION (
    questionID TEXT,
    quesOption TEXT,
    quesValue TEXT,
    sequence TEXT
);

-- Question types.
CREATE TABLE QZ_QUESTION_TYPE (
    quesTypeID TEXT,
    createTime TEXT,
    paperTypeName TEXT,
    quesViewType TEXT,
    status TEXT,
    description TEXT,
    sequence TEXT,
    viewTypeName TEXT,
    creator TEXT
);

-- Submitted exam papers waiting for upload.
CREATE TABLE QZ_SUBMIT_EXAM_HISTORY (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    userId TEXT,
    createTime TEXT,
    syncState TEXT,
    spendTime TEXT,
    ebookId TEXT,
    userScore TEXT
);

-- Answers of a submitted paper. examHistoryId is the _id of its QZ_SUBMIT_EXAM_HISTORY row.
CREATE TABLE QZ_SUBMIT_EXAM_USERANSWER (
    examHistoryId INTEGER,
    questionId TEXT,
    userId TEXT,
    createTime TEXT,
    userAnswer TEXT,
    spendTime TEXT,
    userScore TEXT,
    chapterId TEXT,
    sectionId TEXT,
    pieceId TEXT,
    paperId TEXT
);
