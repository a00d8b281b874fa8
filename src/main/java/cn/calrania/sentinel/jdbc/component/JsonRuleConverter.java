/*
 * Turns a JSON array string into a rule list with fastjson; the TypeReference given to the
 * constructor decides which class each element becomes.
 */
package cn.calrania.sentinel.jdbc.component;

import com.alibaba.csp.sentinel.datasource.Converter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.List;

public class JsonRuleConverter<T> implements Converter<String, List<T>> {

    TypeReference<List<T>> typeReference;

    public JsonRuleConverter(TypeReference typeReference) {
        this.typeReference = typeReference;
    }

    @Override
    public List<T> convert(String source) {
        // A missing stored rule arrives as null and yields an empty list instead of a parse call.
        if (source == null) {
            return Collections.emptyList();
        }
        return JSON.parseObject(source, typeReference);
    }

}
