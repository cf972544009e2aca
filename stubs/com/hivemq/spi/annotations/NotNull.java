// Stand-in for the broker plug-in SPI's NotNull annotation, which is not fetched: a marker only.
package com.hivemq.spi.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface NotNull {
}
