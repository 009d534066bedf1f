package com.dorlera.exam.securerenderingengine.jxbrowser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.dorlera.exam.securerenderingengine.exception.InvalidTypeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Wrapper class for {@link JsObject} to provide type-safe access to properties
 * and utility methods for cloning JavaScript objects between browser instances.
 * <p>
 * This class simplifies working with JavaScript objects from the JxBrowser API by:
 * <ul>
 *   <li>Handling optional property access with appropriate type checking</li>
 *   <li>Supporting safe access to array properties</li>
 *   <li>Providing deep cloning between browser instances</li>
 *   <li>Filtering out functions and non-cloneable properties</li>
 * </ul>
 */
public class JsObjectWrapper {

	private final JsObject jsObject;
	/**
	 * Clones made by the running deep clone, by original, so an object met again (a reference
	 * cycle) takes its clone instead of being cloned without end.
	 */
	private final Map<JsObject, JsObject> clones = new HashMap<>();

	/**
	 * Creates a new wrapper for the given JavaScript object.
	 *
	 * @param jsObject the JavaScript object to wrap
	 */
	public JsObjectWrapper(JsObject jsObject) {
		this.jsObject = jsObject;
	}

	/**
	 * Safely retrieves a property from the JavaScript object and casts it to the
	 * expected type.
	 * Returns an empty Optional if the property doesn't exist or is null.
	 *
	 * @param <T>          the expected type of the property
	 * @param propertyName the name of the property to retrieve
	 * @param tClass       the class of the expected type
	 * @return an Optional containing the property value if it exists and matches
	 *         the expected type,
	 *         or empty if the property doesn't exist or is null
	 * @throws InvalidTypeException if the property exists but is not of the
	 *                              expected type
	 */
	public <T> Optional<T> property(String propertyName, Class<T> tClass) {
		// A missing or null JavaScript property comes back empty and maps to Optional.empty();
		// only a present value is type-checked.
		Optional<Object> property = jsObject.property(propertyName);

		if (property.isPresent()) {
			Object value = property.get();
			if (tClass.isInstance(value)) {
				return Optional.of(tClass.cast(value));
			} else {
				// A present value of the wrong type throws rather than returning empty, so callers
				// can tell "absent" from "malformed".
				throw new InvalidTypeException(propertyName, tClass, value.getClass());
			}
		}
		return Optional.empty();
	}

	/**
	 * Retrieves an array property from the JavaScript object and converts it to a
	 * Java List.
	 * Each element is type-checked and cast to the expected element type.
	 * Null elements are preserved in the returned list.
	 *
	 * @param <T>          the expected type of array elements
	 * @param propertyName the name of the array property to retrieve
	 * @param tClass       the class of the expected element type
	 * @return an Optional containing a List of elements if the property exists and
	 *         is an array,
	 *         or empty if the property doesn't exist
	 * @throws InvalidTypeException if the property is not an array or any non-null
	 *                              array element is not of the expected type
	 */
	public <T> Optional<List<T>> listProperty(String propertyName, Class<T> tClass) {
		// Reuses property(), so a non-array value fails with the property name alone before any
		// element is inspected.
		Optional<JsArray> property = property(propertyName, JsArray.class);

		if (property.isPresent()) {
			List<T> list = new ArrayList<>();
			JsArray jsArray = property.get();

			// Length is read on every pass; elements are checked in order and the first mismatch
			// aborts, discarding the partial list.
			for (int i = 0; i < jsArray.length(); i++) {
				Object value = jsArray.get(i);
				if (value == null) {
					list.add(null);
				} else if (tClass.isInstance(value)) {
					list.add(tClass.cast(value));
				} else {
					// The reported name carries the index, e.g. "items[2]", so the failing element
					// can be located.
					throw new InvalidTypeException(String.format("%s[%d]", propertyName, i), tClass, value.getClass());
				}
			}
			return Optional.of(list);
		}
		return Optional.empty();
	}

	/**
	 * Creates a deep clone of this JavaScript object within the destination browser instance.
	 * This allows for passing complex JavaScript objects between browser contexts.
	 *
	 * @param destinationBrowser the target browser instance where the cloned object will be created
	 * @return a new JavaScript object that is a clone of the original
	 */
	public JsObject cloneJsObject(Browser destinationBrowser) {
		clones.clear();
		return cloneJsObject(this.jsObject, destinationBrowser);
	}

	/**
	 * Recursively creates a deep clone of a JavaScript object within a different browser instance.
	 * Handles nested objects and filters out functions and non-cloneable properties.
	 *
	 * @param jsObject         the JavaScript object to clone
	 * @param destinationBrowser the target browser where the clone will be created
	 * @return a new JavaScript object that is a clone of the original
	 */
	private JsObject cloneJsObject(JsObject jsObject, Browser destinationBrowser) {
		// The clone is created by script in the destination frame because a JsObject belongs to
		// the browser that produced it; without a main frame this throws IllegalStateException.
		JsObject clone = destinationBrowser.mainFrame().orElseThrow(IllegalStateException::new)
				.executeJavaScript("new function(){}");
		clones.put(jsObject, clone);
		Set<String> ownPropertyNames = jsObject.ownPropertyNames();
		for (String ownPropertyName : ownPropertyNames) {
			// A null or undefined value comes back empty and is cloned as null.
			Object property = jsObject.property(ownPropertyName).orElse(null);
			// Functions that carry their own properties are still cloned as plain objects so that
			// nested data survives; bare functions are dropped.
			if (property instanceof JsObject jsObjectProperty
					&& (!(property instanceof JsFunction) || !jsObjectProperty.ownPropertyNames().isEmpty())) {
				clone.putProperty(ownPropertyName, clones.containsKey(jsObjectProperty) ? clones.get(jsObjectProperty)
						: cloneJsObject(jsObjectProperty, destinationBrowser));
			} else if (!(property instanceof JsFunction)) {
				clone.putProperty(ownPropertyName, property);
			}
		}
		return clone;
	}
}
