/*
 * Pins down how types 20 and 22 card points: what gets deleted, added or skipped, how new numbers
 * are chosen, and which tasks are written. It also checks that once the retries run out, a task
 * ends failed and nothing more is sent.
 */
package com.syviren.rfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.syviren.rfn.utils.ZipUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: carding of types 20 and 22, and the retry count running out. */
class TaskRulesTest extends JobTestSupport {

    @Test
    void kaifaCardingSkipsWhatIsNotNeededAndNumbersPastTheHighestPoint() throws Exception {
        String dev = "201900000220";
        // The read shows 051 at 2 and 052 at 3, so only 054 needs adding.
        Run addOnly = drive(start("20", "card-20-add", dev, "\"param\":\"-\",\"points\":\"000000000051;7|000000000052;7|000000000054;9\""),
                dev, "card-20-add", cmd -> "KFMPT002".equals(cmd.getString("field")) ? reply("file_content", "2|000000000051\n3|000000000052") : new JSONObject());
        assertEquals(Arrays.asList("KFMPT002", "KFMPT002W", "KFMPT002"), addOnly.fields());
        // 054 is numbered 4, one past the highest number read back, and its ptl 9 appears in the
        // row.
        assertEquals("4|000000000054|6|0041FF000000|1|1|3|5|9|129|[PWD:000000000054#1]|[EK:000000000054#1][AK:000000000054#1]",
                addOnly.cmd("KFMPT002W", 0).getString("file_text"));

        dev = "201900000221";
        // 052 at 3 is not in the task, so only a delete write of number 3 is sent, with no add
        // write.
        Run deleteOnly = drive(start("20", "card-20-del", dev, "\"param\":\"-\",\"points\":\"000000000051;7\""),
                dev, "card-20-del", cmd -> "KFMPT002".equals(cmd.getString("field")) ? reply("file_content", "2|000000000051\n3|000000000052") : new JSONObject());
        assertEquals(Arrays.asList("KFMPT002", "KFMPT002W", "KFMPT002"), deleteOnly.fields());
        assertEquals("3|||||||||||", deleteOnly.cmd("KFMPT002W", 0).getString("file_text"));
    }

    @Test
    void weishengCardingSkipsUnchangedPointsAndMissingTasks() throws Exception {
        String dev = "201900000222";
        // The read already matches the task and no tasks block is given, so only the read is sent
        // and the task still reaches 100.
        Run unchanged = drive(start("22", "card-22-same", dev, "\"param\":\"-\",\"points\":\"000000000061;30\""),
                dev, "card-22-same", cmd -> reply("file_content", "1|000000000061"));
        assertEquals(Collections.singletonList("WSSML002"), unchanged.fields());
        assertEquals(100, unchanged.last().getIntValue("prog"));

        dev = "201900000223";
        // With only wsPsk in tasks, no task or meter-task file follows the point write.
        Run addOnly = drive(start("22", "card-22-add", dev, "\"param\":\"-\",\"points\":\"000000000061;30|000000000062;30\",\"tasks\":{\"wsPsk\":\"P\"}"),
                dev, "card-22-add", cmd -> reply("file_content", "1|000000000061"));
        assertEquals(Arrays.asList("WSSML002", "WSSML002W"), addOnly.fields());
        assertEquals("|000000000062|0|1|1|1|48|3|[EK:000000000062#1][AK:000000000062#1]|5|[EK:000000000062#1][AK:000000000062#1]|0|P",
                addOnly.cmd("WSSML002W", 0).getString("file_text"));
        assertEquals(100, addOnly.last().getIntValue("prog"));

        dev = "201900000224";
        String tasks = "\"tasks\":{\"wsPsk\":\"P\",\"wsTask\":\"" + ZipUtil.gzip("<task/>") + "\",\"wsMeterTask\":\"";
        // Both points are new. The meter task has a line only for ptl 30, so 5102 with ptl 31 is
        // left out of the XML.
        Run lastHasNoTask = drive(start("22", "card-22-mt", dev, "\"param\":\"-\",\"points\":\"000000005101;30|000000005102;31\","
                + tasks + ZipUtil.gzip("30=21") + "\"}"), dev, "card-22-mt", cmd -> reply("file_content", ""));
        assertEquals("<data><item Qty=\"1\"><item Qty=\"2\"><item value=\"000000005101\"/><item Qty=\"1\"><item value=\"21\"/></item></item></item></data>",
                lastHasNoTask.cmd("WSMT0002W", 0).getString("file_text"));
        assertEquals(100, lastHasNoTask.last().getIntValue("prog"));

        dev = "201900000225";
        // No point has ptl 40, so WSMT0002W is not sent, but the task file still is.
        Run noneHasTask = drive(start("22", "card-22-nomt", dev, "\"param\":\"-\",\"points\":\"000000005101;30\","
                + tasks + ZipUtil.gzip("40=21") + "\"}"), dev, "card-22-nomt", cmd -> reply("file_content", ""));
        assertEquals(Arrays.asList("WSSML002", "WSSML002W", "WSDCTS02W"), noneHasTask.fields());
        assertEquals(100, noneHasTask.last().getIntValue("prog"));
    }

    @Test
    void retriesRunOutAndTheTaskEndsFailed() throws Exception {
        String dev = "201900000240";
        AtomicInteger answers = new AtomicInteger();
        Run run = drive(start("00", "retry-out", dev, "\"param\":\"CON00001,c.txt\",\"c.txt\":\"x\""), dev, "retry-out", cmd -> {
            answers.incrementAndGet();
            return reply("result", "F");
        });
        // One first send plus rfn.maxTryTimes=2 resends.
        assertEquals(3, answers.get());
        assertEquals(Arrays.asList("CON00001W", "CON00001W", "CON00001W"), run.fields());
        assertEquals(run.cmds.get(0).getString("cmd"), run.cmds.get(2).getString("cmd"));
        assertEquals("F", run.last().getString("result"));
        assertEquals("Y", run.last().getString("finish"));
        // Ending failed also clears the NET_WORK entry for dev.
        assertNull(redisTemplate.getValue("NET_WORK" + dev));
        Thread.sleep(200);
        // After a short wait no fourth send has appeared.
        assertEquals(3, commands(dev).size());
    }
}
