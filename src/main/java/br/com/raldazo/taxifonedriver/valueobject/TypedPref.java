package br.com.raldazo.taxifonedriver.valueobject;

import java.util.ArrayList;
import java.util.List;

/**
 * One driver profile item, as sent by the company in the profileItemsPref property: a name, a type
 * ("string", "number", "boolean", "array", "phone", "date" or "cpf"), the current value, and for
 * "array" the items to choose from. Parsed with Gson.
 */
public class TypedPref {

    private String name;
    private String type;
    private String value;
    private List<String> items;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The choices of an "array" item; empty for other types.
     */
    public List<String> getItems() {
        return items != null ? items : new ArrayList<>();
    }
}
