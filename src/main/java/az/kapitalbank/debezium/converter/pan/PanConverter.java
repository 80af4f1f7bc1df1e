package az.kapitalbank.debezium.converter.pan;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.SchemaBuilder;

public class PanConverter  implements CustomConverter<SchemaBuilder, RelationalColumn> {


    private SchemaBuilder panSchema;
    private Pattern pattern;

    private Pattern patternAdvanced;

    private int leftCount;

    private int rightCount;

    public static final int DEFAULT_LEFT_COUNT = 6;

    public static final int DEFAULT_RIGHT_COUNT = 4;

    public String columnNames;

    public String columnNamesAdvanced;

    @Override
    public void configure(final Properties props) {
        this.panSchema = SchemaBuilder.string().name(props.getProperty("schema.name"));
        // A value that is not an integer throws NumberFormatException here.
        this.leftCount = Integer.parseInt(props.getProperty("left", String.valueOf(DEFAULT_LEFT_COUNT)));
        // Both counts are limited to 0..8, so their sum is at most 16 and the advanced mask length
        // is never negative.
        if (this.leftCount < 0) {
            throw new IllegalArgumentException("Left value cannot be less than zero");
        } else if (this.leftCount > 8) {
            throw new IllegalArgumentException("Left value cannot be more than 8");
        }
        this.rightCount = Integer.parseInt(props.getProperty("right", String.valueOf(DEFAULT_RIGHT_COUNT)));
        if (this.rightCount < 0) {
            throw new IllegalArgumentException("Right value cannot be less than zero");
        } else if (this.rightCount > 8) {
            throw new IllegalArgumentException("Right value cannot be more than 8");
        }
        // Matches each single digit that has leftCount digits before it and rightCount digits after it
        final String patternString = "(?<=\\d{"+this.leftCount+"})\\d(?=\\d{"+this.rightCount+"})";
        this.pattern = Pattern.compile(patternString);

        // Matches the middle digit run of a "PAN=" value, keeping leftCount leading and rightCount trailing digits
        final String patternAdvancedString = "(?<=PAN=\\d{"+this.leftCount+"})\\d*(?=\\d{"+this.rightCount+"})";
        this.patternAdvanced = Pattern.compile(patternAdvancedString);

        this.columnNames = props.getProperty("columns", "pan4, pan6");
        // The empty default splits to a single empty name, so it matches no real column.
        this.columnNamesAdvanced = props.getProperty("columns.advanced", "");
    }
    public Object maskWithPattern(final Object input) {
        // Only unbroken digit runs longer than left + right are masked, one star per digit. Spaces
        // or dashes reset the count. A null input (a null column value) stays null.
        return input == null ? null : pattern.matcher(input.toString()).replaceAll("*");
    }

    public Object maskWithPatternAdvanced(final Object input, int maskLength) {
        return input == null ? null : patternAdvanced.matcher(input.toString()).replaceAll("*".repeat(maskLength));
    }
    @Override
    public void converterFor(final RelationalColumn column,
                             final ConverterRegistration<SchemaBuilder> registration)
    {
        Arrays.stream(columnNames.split(",\\s*"))
                .filter(columnName -> columnName.equals(column.name()))
                .forEach(columnName -> {
                    registration.register(this.panSchema, this::maskWithPattern);
                })
        ;

        // Number of masked digits for a 16-digit PAN
        int maskLength = 16 - this.leftCount - this.rightCount;

        Arrays.stream(columnNamesAdvanced.split(",\\s*"))
                .filter(columnName -> columnName.equals(column.name()))
                .forEach(columnName -> {
                    // The star count is fixed per column, not taken from the matched run. With the
                    // defaults, 16 - 6 - 4 = 6 stars replace whatever middle digits follow "PAN=".
                    registration.register(this.panSchema, (input) -> this.maskWithPatternAdvanced(input, maskLength));
                })
        ;
    }
}
