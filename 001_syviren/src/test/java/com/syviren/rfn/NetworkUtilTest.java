/*
 * Calls NetworkUtil's packet builders on fixed lists and checks the exact strings. Addresses are
 * built so that byte reversal is easy to see, and the lists are split at the count. Broadcast
 * packets keep only level-0 nodes, and channel masks set one bit per listed channel.
 */
package com.syviren.rfn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.rfn.utils.NetworkUtil;

import org.junit.jupiter.api.Test;

/** NetworkUtil's packets: byte order of addresses, split at the count, levels, channel mask. */
class NetworkUtilTest {

    private static JSONArray meters(int count, int... zeroLevels) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            JSONObject meter = new JSONObject();
            // Index 1 gives 123456789001, which appears byte-reversed in packets as 019078563412.
            meter.put("address", String.format("1234567890%02d", i));
            meter.put("level_w", i + 2);
            meter.put("node_level", 1);
            list.add(meter);
        }
        for (int i : zeroLevels) {
            list.getJSONObject(i).put("node_level", 0);
        }
        return list;
    }

    @Test
    void meterPacketsReverseAddressBytesAndSplitAtTheCount() {
        // Count 2 over three meters gives two packets joined by a comma, the second holding only
        // meter 2.
        assertEquals("000002009078563412019078563412,000001029078563412", NetworkUtil.packetMeter(2, meters(3)));
    }

    @Test
    void broadPacketsCarryOnlyLevelZeroNodesAndTheChannel() {
        assertEquals("0002FAFA00180000019078563412", NetworkUtil.packetBroad(10, "FAFA00180000", meters(3, 1)));
        // With an empty channel, no mask is written between the header and the node.
        assertEquals("0001019078563412", NetworkUtil.packetBroad(10, "", meters(3, 1)));
    }

    @Test
    void levelAndParamPacketsCoverEveryPoint() {
        assertEquals("2|1,2|3", NetworkUtil.packetLevel(2, meters(4)));
        // Each part is size|start; the last chunk shrinks to what is left, 1|3 here.
        assertEquals("2|1,1|3", NetworkUtil.packetLevel(2, meters(3)));
        assertEquals("2|2/3|0,2|4/5|0", NetworkUtil.packetParamList(2, meters(3)));
    }

    @Test
    void channelMaskSetsOneBitPerChannelInLittleEndian() {
        assertEquals("FAFA00180000", NetworkUtil.getChannelHex("11,12"));
        // x and 40 are skipped, leaving only channel 11's bit.
        assertEquals("FAFA00080000", NetworkUtil.getChannelHex("11,x,40"));
        // With null, a default mask is returned, in lower-case hex.
        assertEquals("FAFA00f8ff07", NetworkUtil.getChannelHex(null));
    }
}
