// Stand-in for the broker plug-in SPI's QoS enum, which is not fetched: the called members only.
package com.hivemq.spi.message;

public enum QoS {
    AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE;

    public int getQosNumber() {
        return ordinal();
    }

    public static QoS valueOf(final int qosNumber) {
        return values()[qosNumber];
    }
}
