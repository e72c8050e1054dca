/*
 * Drives each job type end to end through JobTestSupport.drive. Each test asserts the exact
 * sequence of command fields the service sends, the file text or params of chosen commands, and
 * the final $0064 log. Further tests cover a stop mid-task, a resend after a failure, and requests
 * that are refused or logged as failed. Responders decide what each command returns, often by
 * counting calls with an AtomicInteger.
 */
package com.syviren.rfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.rfn.utils.ZipUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** One test a job: each task type, a stop, a retry and the refused requests. */
class JobsTest extends JobTestSupport {

    @Test
    void settingsTaskSendsEachCommandThenFinishes() throws Exception {
        String dev = "201900000100";
        AtomicInteger answers = new AtomicInteger();
        // Type 00 lists field,file pairs separated by semicolons. The file names are keys in
        // content holding the text to send.
        Run run = drive("{\"cmd\":\"$0062\",\"source\":\"inhe-iot-master\",\"content\":{\"type\":\"00\",\"id\":\"job-00\","
                + "\"param\":\"CON04040,a.txt;01C01902,b.txt\",\"a.txt\":\"text-a\",\"b.txt\":\"text-b\","
                + "\"con\":{\"addr\":\"" + dev + "\",\"pwd\":\"000000\",\"dev\":\"scheme-1\",\"deviation\":5}}}",
                dev, "job-00", cmd -> {
                    // the first command succeeds on its last try, the last one on its second
                    int n = answers.getAndIncrement();
                    // With rfn.maxTryTimes=2 a command goes out at most three times. Answers 0 and
                    // 1 fail, so the first command succeeds on its third send. Answer 7 is the
                    // first CON00009W, so that command succeeds on its second send.
                    return n < 2 || n == 7 ? reply("result", "F") : new JSONObject();
                });
        // CON04041W, CON04050W and CON00009W appear in the sequence though they are not in param.
        // 01C01902 goes out twice.
        assertEquals(Arrays.asList("CON04041W", "CON04041W", "CON04041W", "CON04040W", "01C01902W", "01C01902W", "CON04050W",
                "CON00009W", "CON00009W"), run.fields());
        assertEquals("text-a", run.cmd("CON04040W", 0).getString("file_text"));
        // The first 01C01902W carries a generated file name, CR000 plus the concentrator address;
        // the second carries the text.
        assertTrue(run.cmd("01C01902W", 0).getString("file_name").matches("CR000" + dev + "-[0-9A-Z]+\\.txt"));
        assertEquals("text-b", run.cmd("01C01902W", 1).getString("file_text"));
        // Built from the con block: address, pwd 000000 and deviation 5 written as NOW+5.
        assertEquals(dev + "|000000|NOW+5|0", run.cmd("CON00009W", 0).getString("params"));
        assertEquals(100, run.last().getIntValue("prog"));
        assertEquals("S", run.last().getString("result"));
    }

    @Test
    void inhePlcNetworkAddsPointFilesAndChecksThem() throws Exception {
        String dev = "201900000110";
        // the first row has no ptl: it is passed over and the others still take points 2, 3 and 4
        Run run = drive(start("10", "job-10", dev, "\"param\":\"POINTPTL:31\",\"points\":\"000000000010|000000000011;30|000000000012;30|000000000013;30\",\"start\":2"),
                dev, "job-10", cmd -> "CON04004".equals(cmd.getString("field")) ? reply("file_content",
                        "AFN=04|Fn=10|Pn=0\n3\n2|2|6|31|30|000000000011\n3|3|6|31|30|000000000012\n4|0|6|31|30|000000000013") : new JSONObject());
        // Three CON04004W writes follow CON00107W. Then two CON04004 reads cover the three points
        // in pairs, by rfn.checkPointCount=2.
        assertEquals(Arrays.asList("CON04050W", "CON00107W", "CON04004W", "CON04004W", "CON04004W", "CON04004", "CON04004"), run.fields());
        // The second write holds points 2 and 3, two to a file by rfn.addPointCount=2. Each row
        // gains extra columns, and lines are joined with CRLF.
        assertEquals("AFN=04|Fn=10|Pn=0\r\n2\r\n2|2|6|31|30|000000000011|000000000000|04|5|3|000000000000|1|1\r\n"
                + "3|3|6|31|30|000000000012|000000000000|04|5|3|000000000000|1|1", run.cmd("CON04004W", 1).getString("file_text"));
        // Read params are address|size|start/next|0. This matches NetworkUtil.packetParamList(2,
        // …) for three points.
        assertEquals(dev + "|2|2/3|0", run.cmd("CON04004", 0).getString("params"));
        assertEquals(dev + "|2|4/5|0", run.cmd("CON04004", 1).getString("params"));
        JSONArray meters = run.last().getJSONObject("data").getJSONArray("meters");
        // meters holds only the three points with a ptl, so index 1 is 000000000012 at level 3 and
        // index 2 is 000000000013 at level 0, as read back.
        assertEquals("3", meters.getJSONObject(1).getString("level_r"));
        assertEquals("0", meters.getJSONObject(2).getString("level_r"));
        assertEquals(100, run.last().getIntValue("prog"));
    }

    @Test
    void inheRfNetworkRebroadcastsWhileALevelIsZero() throws Exception {
        String dev = "201900000111";
        AtomicInteger levelReads = new AtomicInteger();
        // the first row has no ptl, and the check lists a point that is not in the task
        Run run = drive(start("11", "job-11", dev, "\"param\":\"RADIOCHANNEL:11,12;FREQUENCY:470;CHANNEL:5;NETID:7;POINTPTL:31\","
                + "\"points\":\"000000000030|000000000031;30|000000000032;30|000000000033;30\",\"start\":2"), dev, "job-11", cmd -> {
                    switch (cmd.getString("field")) {
                    case "NW000013":
                        return reply("data", "ver=IH39;2018-05-01");
                    case "NW000004":
                        return reply("data", "info=Frequency:470,Channel:5,NetID:7");
                    case "CON39002":
                        // The first two level reads, which make up the whole first round, report
                        // point 032 at level 0; later reads report 3.
                        String level = levelReads.getAndIncrement() < 2 ? "0" : "3";
                        return reply("file_content", "h\n3\n000000000031|2|1\n000000000032|" + level + "|1\n000000000033|2|1");
                    case "CON04004":
                        // The read lists 000000000099, which is not in the task; the run must
                        // still finish.
                        return reply("file_content", "h\n4\n2|2|6|31|30|000000000031\n3|3|6|31|30|000000000032\n4|4|6|31|30|000000000033\n5|5|6|31|30|000000000099");
                    default:
                        return new JSONObject();
                    }
                });
        // NW000010 goes out twice: after the first round leaves a level at 0, the service
        // broadcasts again and reads the levels again. Then come NW000015W and two CON04004 reads.
        assertEquals(Arrays.asList("NW000013", "CON04050W", "CON00107W", "NW000004", "NW000006W", "NW000007W", "NW000008W",
                "NW000004", "NW000005W", "NW000009W", "NW000009W", "CON04004W", "CON04004W", "CON04004W", "NW000010", "NW000012W",
                "CON39002", "CON39002", "NW000010", "NW000012W", "CON39002", "CON39002", "NW000015W", "CON04004", "CON04004"), run.fields());
        // First of two NW000009W packets for three points: a count of 02 and the addresses of
        // points 031 and 032, each byte-reversed.
        assertEquals("000002310000000000320000000000", run.cmd("NW000009W", 0).getString("params"));
        assertEquals(dev + "|2|1", run.cmd("CON39002", 0).getString("params"));
        // Level reads are address|size|start: two points from 1, then one from 3. This matches
        // packetLevel(2, …) for three points.
        assertEquals(dev + "|1|3", run.cmd("CON39002", 1).getString("params"));
        // The rebroadcast carries the mask for channels 11 and 12 and only point 032, the one
        // still at level 0.
        assertEquals("0002FAFA00180000320000000000", run.cmd("NW000010", 1).getString("params"));
        // The final log takes 032's level from the later read, 3, not the earlier 0.
        assertEquals(3, run.last().getJSONObject("data").getJSONArray("meters").getJSONObject(1).getIntValue("node_level"));
        assertEquals(100, run.last().getIntValue("prog"));
    }

    @Test
    void inhePlcDlmsNetworkWritesDeletesAndPointsThenFinishesAt100() throws Exception {
        String dev = "201900000112";
        // deletes lists point numbers to remove before points are added from start 4. A 01C00802
        // read returns both added rows.
        Run run = drive(start("12", "job-12", dev, "\"param\":\"POINTPTL:31\",\"points\":\"000000000041;20;1;1;KFM|000000000042;10;1;1;ABC\","
                + "\"deletes\":\"2|3\",\"start\":4"), dev, "job-12", cmd -> "01C00802".equals(cmd.getString("field")) ? reply("file_content",
                        "2\n4|4|000000000000|000000000041|31|KFM|0|0|20\n5|5|000000000000|000000000042|31|ABC|0|0|10") : new JSONObject());
        assertEquals(Arrays.asList("CON04050W", "01C00802W", "01C00802W", "01C00802"), run.fields());
        // The delete file is the count, then one emptied row per number, joined with CRLF.
        assertEquals("2\r\n2|0||||||||//\r\n3|0||||||||//", run.cmd("01C00802W", 0).getString("file_text"));
        // Each row read back gains a tail. The KFM row gets bracketed entries keyed by its
        // address; the ABC row gets 123456;.
        assertEquals("2\r\n4|4|000000000000|000000000041|31|KFM|0|0|20|1/5/[PWD:000000000041#1]/3/0/[AK:000000000041#1]/[EK:000000000041#1]\r\n"
                + "5|5|000000000000|000000000042|31|ABC|0|0|10|123456;", run.cmd("01C00802W", 1).getString("file_text"));
        assertEquals("4", run.last().getJSONObject("data").getJSONArray("meters").getJSONObject(2).getString("level_r"));
        assertEquals(100, run.last().getIntValue("prog"));
        assertEquals("The network is finish.", run.last().getString("des"));
        assertEquals("Y", run.last().getString("finish"));
    }

    @Test
    void kaifaPlcNetworkCardsPointsIntoFreeNumbers() throws Exception {
        String dev = "201900000120";
        AtomicInteger reads = new AtomicInteger();
        // Type 20 takes no start. The first KFMPT002 read shows 051 at 2 and two points not in the
        // task at 4 and 6; the second read shows the finished layout.
        Run run = drive(start("20", "job-20", dev, "\"param\":\"-\",\"points\":\"000000000051;7|000000000052;7|000000000053;8\""),
                dev, "job-20", cmd -> !"KFMPT002".equals(cmd.getString("field")) ? new JSONObject()
                        : reply("file_content", reads.getAndIncrement() == 0 ? "2|000000000051\n4|000000000099\n6|000000000098"
                                : "2|000000000051\n3|000000000052\n4|000000000053"));
        assertEquals(Arrays.asList("KFMPT002", "KFMPT002W", "KFMPT002W", "KFMPT002"), run.fields());
        // The first write empties numbers 4 and 6, whose points are not in the task.
        assertEquals("4|||||||||||\r\n6|||||||||||", run.cmd("KFMPT002W", 0).getString("file_text"));
        String added = run.cmd("KFMPT002W", 1).getString("file_text");
        assertTrue(added.contains("|000000000052|6|0041FF000000|1|1|3|5|7|129|[PWD:000000000052#1]|[EK:000000000052#1][AK:000000000052#1]"));
        // New points take the free numbers in order: 052 gets 3 and 053 gets the just-freed 4. 051
        // keeps its number 2 and is not written.
        assertTrue(added.startsWith("3|") && added.contains("\r\n4|"), added);
        assertEquals(3, run.last().getJSONObject("data").getJSONArray("meters").size());
        assertEquals(100, run.last().getIntValue("prog"));
    }

    @Test
    void weishengPlcNetworkSetsPointsAndTasks() throws Exception {
        String dev = "201900000122";
        // wsTask and wsMeterTask are gzipped by ZipUtil. The meter task maps a ptl to its task
        // numbers, one line per ptl.
        Run run = drive(start("22", "job-22", dev, "\"param\":\"-\",\"points\":\"000000000061;30|000000000062;31|000000000063;30\","
                + "\"tasks\":{\"wsPsk\":\"PSK01\",\"wsTask\":\"" + ZipUtil.gzip("<task/>") + "\",\"wsMeterTask\":\"" + ZipUtil.gzip("30=11,12\n31=13") + "\"}"),
                dev, "job-22", cmd -> "WSSML002".equals(cmd.getString("field")) ? reply("file_content", "1|000000000061\n2|000000000099") : new JSONObject());
        assertEquals(Arrays.asList("WSSML002", "WSDML002W", "WSSML002W", "WSDCTS02W", "WSMT0002W"), run.fields());
        // The delete file names 099, which the read shows but the task lacks.
        assertEquals("000000000099|0", run.cmd("WSDML002W", 0).getString("file_text"));
        // Only 062 and 063 are written, since 061 is already present. Each row ends with wsPsk.
        assertEquals("|000000000062|0|1|1|1|48|3|[EK:000000000062#1][AK:000000000062#1]|5|[EK:000000000062#1][AK:000000000062#1]|0|PSK01\r\n"
                + "|000000000063|0|1|1|1|48|3|[EK:000000000063#1][AK:000000000063#1]|5|[EK:000000000063#1][AK:000000000063#1]|0|PSK01",
                run.cmd("WSSML002W", 0).getString("file_text"));
        assertEquals("<task/>", run.cmd("WSDCTS02W", 0).getString("file_text"));
        // The meter-task XML covers only the written points, 062 with ptl 31 and 063 with ptl 30.
        // Each Qty counts the items that follow it.
        assertEquals("<data><item Qty=\"2\"><item Qty=\"2\"><item value=\"000000000062\"/><item Qty=\"1\"><item value=\"13\"/></item></item>"
                + "<item Qty=\"2\"><item value=\"000000000063\"/><item Qty=\"2\"><item value=\"11\"/><item value=\"12\"/></item></item></item></data>",
                run.cmd("WSMT0002W", 0).getString("file_text"));
        assertEquals(100, run.last().getIntValue("prog"));
    }

    @Test
    void stopRecordsTheTaskAsStoppedAndIgnoresLaterResults() throws Exception {
        String dev = "201900000130";
        redisTemplate.delete("NET_WORK" + dev);
        deliver(start("10", "job-stop", dev, "\"param\":\"POINTPTL:31\",\"points\":\"000000000071;30\",\"start\":2"));
        // The first $0060 is expected to be sent before deliver returns.
        JSONObject first = commands(dev).get(0);
        deliver("{\"cmd\":\"$0063\",\"content\":{\"type\":\"10\",\"addr\":\"" + dev + "\"}}");
        List<JSONObject> logs = logs("job-stop");
        assertEquals("stop", logs.get(logs.size() - 1).getString("field"));
        assertEquals("Y", logs.get(logs.size() - 1).getString("finish"));
        assertNull(redisTemplate.getValue("NET_WORK" + dev));
        // A result for the stopped task's command brings neither a new command nor a new log.
        answer(dev, first, new JSONObject());
        assertEquals(1, commands(dev).size());
        assertEquals(logs.size(), logs("job-stop").size());

        // stopped while the resend of a failed command waits (rfn.maxTryCycle[9] = 1 s): nothing is sent again
        deliver(start("10", "job-stop-retry", dev, "\"param\":\"POINTPTL:31\",\"points\":\"000000000071;30\",\"start\":2"));
        // Index 1 is the new task's first command, because the stopped task's single command is
        // still in the record. Data 9 selects rfn.maxTryCycle.9, a 1 s wait before resending.
        answer(dev, commands(dev).get(1), reply("result", "F").fluentPut("data", "9"));
        deliver("{\"cmd\":\"$0063\",\"content\":{\"type\":\"10\",\"addr\":\"" + dev + "\"}}");
        // Sleeping 1.5 s outlasts the 1 s resend wait, so the count below would catch a resend.
        Thread.sleep(1500);
        assertEquals(2, commands(dev).size());
        assertNull(redisTemplate.getValue("NET_WORK" + dev));
    }

    @Test
    void failedCommandIsResentThenTheTaskGoesOn() throws Exception {
        String dev = "201900000140";
        AtomicInteger answers = new AtomicInteger();
        // KFMPT002 fails twice, then succeeds on its third send. It reads 081 at 2, so nothing
        // needs writing and only the check read follows.
        Run run = drive(start("20", "job-retry", dev, "\"param\":\"-\",\"points\":\"000000000081;7\""), dev, "job-retry",
                cmd -> answers.getAndIncrement() < 2 ? reply("result", "F") : reply("file_content", "2|000000000081"));
        assertEquals(Arrays.asList("KFMPT002", "KFMPT002", "KFMPT002", "KFMPT002"), run.fields());
        // A resend repeats the same cmd value as the first send.
        assertEquals(run.cmds.get(0).getString("cmd"), run.cmds.get(2).getString("cmd"));
        // Each failed answer is logged with result F and finish N; the task goes on.
        assertEquals("F", run.logs.get(1).getString("result"));
        assertEquals("N", run.logs.get(1).getString("finish"));
        assertEquals("N", run.logs.get(3).getString("finish"));
        assertEquals("S", run.last().getString("result"));
        assertEquals(100, run.last().getIntValue("prog"));
    }

    @Test
    void badRequestsAreRefusedOrRecordedAsFailed() {
        String dev = "201900000150";
        int before = commands(dev).size();
        // Types 99 and 21, and a body with no content, are refused without any log.
        deliver(start("99", "bad-type", dev, "\"param\":\"-\",\"points\":\"000000000091;30\",\"start\":2"));
        deliver("{\"cmd\":\"$0062\",\"source\":\"inhe-iot-master\"}");
        deliver(start("21", "bad-21", dev, "\"param\":\"-\",\"points\":\"000000000091;30\",\"start\":2"));
        assertTrue(logs("bad-type").isEmpty() && logs("bad-21").isEmpty());
        // These are logged once with F and finish Y, and the des of each holds its own code. A
        // point with no ;ptl counts as bad points, and start 1 is refused.
        deliver(start("10", "bad-param", dev, "\"points\":\"000000000091;30\",\"start\":2"));
        deliver(start("11", "bad-start", dev, "\"param\":\"-\",\"points\":\"000000000091;30\",\"start\":1"));
        deliver(start("12", "bad-points", dev, "\"param\":\"-\",\"points\":\"000000000091\",\"start\":2"));
        deliver("{\"cmd\":\"$0062\",\"source\":\"inhe-iot-master\",\"content\":{\"type\":\"00\",\"id\":\"bad-con\",\"param\":\"CON04040,a.txt\"}}");
        for (String id : Arrays.asList("bad-param", "bad-start", "bad-points", "bad-con")) {
            List<JSONObject> logs = logs(id);
            assertEquals(1, logs.size(), id);
            assertEquals("F", logs.get(0).getString("result"), id);
            assertEquals("Y", logs.get(0).getString("finish"), id);
        }
        assertTrue(logs("bad-param").get(0).getString("des").contains("-12003"));
        assertTrue(logs("bad-start").get(0).getString("des").contains("-12101"));
        assertTrue(logs("bad-points").get(0).getString("des").contains("-12005"));
        assertTrue(logs("bad-con").get(0).getString("des").contains("-12004"));
        // No request here sends any command to dev.
        assertEquals(before, commands(dev).size());
    }
}
