/*
 * Checked exception that carries the object that failed validation, one or more messages, and
 * optionally the invalid property and its value.
 */
package com.nortetix.model;

import com.nortetix.shared.StringUtils;

import org.jetbrains.annotations.Nullable;

/**
 * The object's data is invalid or inappropriate.
 */
public class InvalidDataException extends Exception {

	private final Object object;
	/**
	 * Holds the single message in a one-element array, or the caller's array as given.
	 */
	private final String[] messages;
	private @Nullable String property;
	private @Nullable Object invalidValue;

	public InvalidDataException(final String message, final Object object,
							 final @Nullable String property, final @Nullable Object invalidValue) {
		super(message);
		this.messages = new String[] {message};
		this.object = object;
		this.property = property;
		this.invalidValue = invalidValue;
	}

	public InvalidDataException(final String message, final Object object) {
		this(message, object, null, null);
	}

	public InvalidDataException(final String message, final Object object, final String key) {
		this(message, object, key, null);
	}

	/**
	 * Builds a default message that names the property, with no invalid value.
	 */
	public InvalidDataException(final Object object, final String property) {
		this("The property " + property + " is invalid.", object, property, null);
	}

	/** Allows custom errors to be thrown **/
	public InvalidDataException(String[] messages, Object object) {
		// Messages are joined with newlines for the exception message. This constructor leaves
		// property and invalidValue null.
		super(StringUtils.join("\n", messages));
		this.object = object;
		this.messages = messages;
	}

	/**
	 * @return Object which has failed its validation test.
	 */
	public Object getObject() {
		return object;
	}

	@Nullable
	public String getProperty() {
		return property;
	}

	@Nullable
	public Object getInvalidValue() {
		return invalidValue;
	}

	public String[] getMessages() {
		// Returns the stored array itself, so changes made by a caller show up in this exception.
		return messages;
	}
}
