/*
 * Checks that BaseFileDownloader resumes from the progress of each block stored in DownloadDb.
 * Download fills the base class's fields: three blocks, a 50 ms poll, and a task id that, with the
 * file name, forms the record key, as in "9001_lesson.mp4". The test writes a half-done file and
 * its record, then runs startDownload and checks the file right after it returns. Only missing
 * bytes may be fetched, and only this task's record may be cleared.
 */
package com.obdera.chinaacc.ebook.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.testing.StandIn;
import com.obdera.download.base.BaseFileDownloader;
import com.obdera.download.base.DownloadDb;
import com.obdera.download.down.DownloadConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    /** A download of one file in three blocks, its resume record kept under the task's ids. */
    static final class Download extends BaseFileDownloader {
        /**
         * Sets the base class's fields directly; onStart and onProgress are left empty.
         */
        Download(Context context, String url, File dir, String name, String taskId) {
            this.context = context;
            this.ipUrl = url;
            this.saveDir = dir.getPath();
            this.fileName = name;
            this.threadCount = 3;
            this.pollInterval = 50;
            this.config = new DownloadConfig(null, null, new DownloadConfig.TaskInfo(taskId, name));
        }

        /**
         * Returns the base class's byte counter for the check at the end.
         */
        int downloaded() {
            return downloaded;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress() {
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void interruptedDownloadGoesOnFromEachBlocksRecord() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] source = Files.readAllBytes(new File("stubs/server/data/scan-video.mp4").toPath());
        // 2040 bytes in three blocks gives 680 each: 0 to 679, 680 to 1359 and 1360 to 2039.
        assertEquals(2040, source.length);
        File dir = Files.createTempDirectory("download").toFile();
        File file = new File(dir, "lesson.mp4");

        // an earlier run got 300 bytes of block 1 and all of block 2 (blocks of 680 bytes); the
        // bytes it got are marked so that fetching them again would show
        byte[] partial = new byte[source.length];
        // 'X' marks what the earlier run already has, the first 300 bytes of block 1 and all of
        // block 2, so fetching them again would overwrite the marks with source bytes.
        Arrays.fill(partial, 0, 300, (byte) 'X');
        Arrays.fill(partial, 680, 1360, (byte) 'X');
        Files.write(file.toPath(), partial);
        DownloadDb db = new DownloadDb(context);
        Map<Integer, Integer> record = new HashMap<Integer, Integer>();
        // The record maps block number to bytes done: 300 for block 1, 680 for block 2 and none
        // for block 3.
        record.put(1, 300);
        record.put(2, 680);
        record.put(3, 0);
        db.saveBlockMap("9001_lesson.mp4", record);
        // A second task's record for the same file name, which has to survive this download.
        db.saveBlockMap("9002_lesson.mp4", java.util.Collections.singletonMap(1, 5));

        Download download = new Download(context, AppConfig.getMemberApi() + "/files/scan/scan-video.mp4",
                dir, "lesson.mp4", "9001");
        // Bytes 300 to 679 and 1360 to 2039 are expected from the server, while the 'X' ranges
        // stay untouched.
        download.startDownload();

        byte[] got = Files.readAllBytes(file.toPath());
        byte[] expected = source.clone();
        Arrays.fill(expected, 0, 300, (byte) 'X');
        Arrays.fill(expected, 680, 1360, (byte) 'X');
        assertArrayEquals(expected, got);
        // The counter includes restored progress: 300 + 680 already held plus 1060 fetched makes
        // 2040.
        assertEquals(source.length, download.downloaded());
        // this task's record is done with; another book's record is its own
        assertTrue(db.loadBlockProgress("9001_lesson.mp4").isEmpty());
        assertEquals(Integer.valueOf(5), db.loadBlockProgress("9002_lesson.mp4").get(1));
        db.close();
    }
}
