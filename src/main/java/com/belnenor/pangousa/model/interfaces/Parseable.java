/*
 * The contract for model types that decode a JSON string into a list of their own type.
 */
package com.belnenor.pangousa.model.interfaces;

import java.util.List;

public interface Parseable<T extends Parseable>{

    List<T> parse(String uglyJson);
}
