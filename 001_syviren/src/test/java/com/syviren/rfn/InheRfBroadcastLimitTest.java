/*
 * Runs an Inhe RF network (type 11) with rfn.broadMaxTimes lowered to 1 and a level that never
 * leaves 0. It expects exactly one broadcast, then the stop, and a finish at 100.
 */
package com.syviren.rfn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** Inhe RF: when the broadcasts run out with a level still 0, the network is stopped, checked and finished. */
@TestPropertySource(properties = "rfn.broadMaxTimes=1")
class InheRfBroadcastLimitTest extends JobTestSupport {

    @Test
    void networkFinishesWhenBroadcastsRunOutWithALevelStillZero() throws Exception {
        String dev = "201900000311";
        // One point, 000000000031 with ptl 30, numbered from 3. Each level read reports it at
        // level 0, in the middle column.
        Run run = drive(start("11", "rf-limit", dev, "\"param\":\"RADIOCHANNEL:11;FREQUENCY:470;CHANNEL:5;NETID:7;POINTPTL:31\","
                + "\"points\":\"000000000031;30\",\"start\":3"), dev, "rf-limit", cmd -> {
                    switch (cmd.getString("field")) {
                    case "NW000013":
                        return reply("data", "ver=IH20;2016-01-01");
                    case "CON39002":
                        return reply("file_content", "h\n1\n000000000031|0|1");
                    default:
                        return new JSONObject();
                    }
                });
        assertEquals(1, run.fields().stream().filter("NW000010"::equals).count());
        // The count 0001 is followed by the point's address with its six bytes reversed, so
        // 000000000031 becomes 310000000000. No channel mask follows.
        assertEquals("0001310000000000", run.cmd("NW000010", 0).getString("params"));
        // NW000015W still goes out, as the command just before the last one, even though the level
        // never rose above 0.
        assertEquals("NW000015W", run.fields().get(run.fields().size() - 2));
        assertEquals(100, run.last().getIntValue("prog"));
    }
}
