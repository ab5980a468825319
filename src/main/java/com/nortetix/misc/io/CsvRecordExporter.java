package com.nortetix.misc.io;

import au.com.bytecode.opencsv.CSVWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class CsvRecordExporter {
	/**
	 * Write a set of java Record type to a CSV file using a method iterator on the Record.
	 * @param writer CSV writer to start appending to.
     * @param records Records to write.
     * @param excludedFieldNames Used to exclude field names by name.
	 * @param <T> Record super type.
	 */
	public final <T extends Record> void writeRecords(final CSVWriter writer, final Collection<T> records, final @Nullable Set<String> excludedFieldNames) {
        final Set<String> exclude;
        if (excludedFieldNames == null)
            exclude = Set.of();
        else
            exclude = excludedFieldNames;


		// Columns and the header come from the first record's class and are reused for every row,
		// so records should share that class. An empty collection writes nothing, not even a
		// header.
		List<Method> methods = null;
		String[] stringValues;
		for (final T record : records) {
			if (methods == null) {
                final Set<String> fieldNames = Arrays.stream(record.getClass().getRecordComponents())
					.map(RecordComponent::getName)
                    .filter(fieldName -> !exclude.contains(fieldName))
					.collect(Collectors.toSet());

				// Because && binds tighter than ||, every public get* method except getClass
				// becomes a column even if its name is excluded. Exclusion only affects accessors
				// named after components. getMethods has no defined order.
				methods = Arrays.stream(record.getClass().getMethods())
					.filter(method -> method.getName().startsWith("get") && !method.getName().equals("getClass") || fieldNames.contains(method.getName()))
					.toList();

				stringValues = methods.stream().map(Method::getName).toArray(String[]::new);
				writer.writeNext(stringValues);
			}

			// Null values become the text null. Dates go through the overridable formatDate.
			// Reflection failures are rethrown unchecked.
			stringValues = methods.stream().map((method) -> {
				try {
					final Object value = method.invoke(record);
					if (value instanceof final Date date)
						return formatDate(date);

					return String.valueOf(value);
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			}).toArray(String[]::new);

			writer.writeNext(stringValues);
		}
	}

    protected String formatDate(final @Nullable Date input) {
        return String.valueOf(input);
    }
}
