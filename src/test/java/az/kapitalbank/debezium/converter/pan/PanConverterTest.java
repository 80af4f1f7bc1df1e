/*
 * Tests a Debezium converter that masks card numbers. Each test builds the converter from key and
 * value settings and calls converterFor with a mocked column, capturing whatever schema and
 * converter it registers. The tests then check the masked output, null passthrough, columns the
 * converter skips, and rejection of invalid digit counts at configure time.
 */
package az.kapitalbank.debezium.converter.pan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.util.Properties;

import org.apache.kafka.connect.data.SchemaBuilder;
import org.junit.jupiter.api.Test;

class PanConverterTest {

    /**
     * Holds the schema and converter captured by the last registerFor call, and both stay null
     * when nothing was registered.
     */
    private SchemaBuilder schema;

    private CustomConverter.Converter converter;

    /**
     * Settings alternate between key and value, so the count must be even. Because configure runs
     * inside this helper, validation errors are thrown from here.
     */
    private PanConverter configured(final String... settings) {
        final Properties props = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        final PanConverter panConverter = new PanConverter();
        panConverter.configure(props);
        return panConverter;
    }

    // Runs converterFor as the connector does, keeping what the converter registers.
    private void registerFor(final PanConverter panConverter, final String columnName) {
        // This reset matters for columns the converter skips, which would otherwise see the
        // previous column's registration instead of null.
        this.schema = null;
        this.converter = null;
        final RelationalColumn column = mock(RelationalColumn.class);
        when(column.name()).thenReturn(columnName);
        panConverter.converterFor(column, (fieldSchema, fieldConverter) -> {
            this.schema = fieldSchema;
            this.converter = fieldConverter;
        });
    }

    @Test
    void masksListedColumnsWithDefaults() {
        final PanConverter panConverter = configured("schema.name", "az.kapitalbank.pan");
        registerFor(panConverter, "pan4");
        assertEquals("az.kapitalbank.pan", this.schema.name());
        // With neither left nor right set, the first six and last four of the sixteen digits are
        // kept and the middle six are masked.
        assertEquals("411111******1111", this.converter.convert("4111111111111111"));
        assertNull(this.converter.convert(null));

        registerFor(panConverter, "card_holder");
        assertNull(this.converter);
    }

    @Test
    void masksPanValuesInAdvancedColumns() {
        final PanConverter panConverter = configured("schema.name", "az.kapitalbank.pan",
                "columns.advanced", "info", "left", "4", "right", "4");
        registerFor(panConverter, "info");
        // With left and right set to four, only the sixteen-digit run is masked, keeping four
        // digits on each side (eight stars), while the surrounding text is left unchanged.
        assertEquals("PAN=4111********1111;EXP=12/29", this.converter.convert("PAN=4111111111111111;EXP=12/29"));
        assertNull(this.converter.convert(null));

        // A fresh converter without columns.advanced does not register the info column.
        registerFor(configured("schema.name", "az.kapitalbank.pan"), "info");
        assertNull(this.converter);
    }

    @Test
    void rejectsCountsOutsideZeroToEight() {
        assertEquals("Left value cannot be less than zero",
                assertThrows(IllegalArgumentException.class, () -> configured("left", "-1")).getMessage());
        assertEquals("Left value cannot be more than 8",
                assertThrows(IllegalArgumentException.class, () -> configured("left", "9")).getMessage());
        assertEquals("Right value cannot be less than zero",
                assertThrows(IllegalArgumentException.class, () -> configured("right", "-1")).getMessage());
        assertEquals("Right value cannot be more than 8",
                assertThrows(IllegalArgumentException.class, () -> configured("right", "9")).getMessage());
        // A non-numeric count fails while parsing, before any range check runs.
        assertThrows(NumberFormatException.class, () -> configured("right", "four"));
    }
}
