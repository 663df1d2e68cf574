package kd.scm.common.helper.apiconnector.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Entry for calling the external APIs defined in pbd_extsys_api / pbd_extsys_apiset, and the
 * reader of an API's parameter schema.
 */
public final class ApiAccessor {

	private static final String API_ENTITY = "pbd_extsys_api";

	private ApiAccessor() {
	}

	/**
	 * Input parameters: the config's entry "inputs" (prop_name, data_type, prop_label, is_array,
	 * required, default_value); a name "a.b" is field b inside the STRUCT field a.
	 */
	public static ApiParam getInputSchema(DynamicObject cfg) {
		return getSchema(cfg, "inputs");
	}

	/**
	 * Output parameters: the config's entry "outputs", read like the inputs.
	 */
	public static ApiParam getOutputSchema(DynamicObject cfg) {
		return getSchema(cfg, "outputs");
	}

	private static ApiParam getSchema(DynamicObject cfg, String entryName) {
		List<ApiParam.Field> fields = new ArrayList<>();
		DynamicObjectCollection rows = cfg.getDynamicObjectCollection(entryName);
		// Rows keep their entry order. A name like "a.b" is stored as given and is not split here.
		for (DynamicObject row : rows) {
			// default_value is read as a raw Object and is not converted to data_type.
			fields.add(new ApiParam.Field(row.getString("prop_name"), row.getString("data_type"), row.getString("prop_label"),
					row.getBoolean("is_array"), row.getBoolean("required"), row.get("default_value")));
		}
		return new ApiParam(fields);
	}

	public static Object invoke(AbstractApiMeta meta, Map<String, Object> params) {
		// The same meta is both the receiver and the argument.
		return meta.invokeApi(meta, params);
	}

	public static Object invokeChangeDataSource(String realDataSource, AbstractApiMeta meta, Map<String, Object> params) {
		return meta.invokeApiChangeDataSource(realDataSource, meta, params);
	}

	public static Object callWebApi(String number, Map<String, Object> params) {
		// The lookup goes only to pbd_extsys_api, so a number that exists only in
		// pbd_extsys_apiset is not looked up here.
		AbstractApiMeta meta = ApiMetaManager.getByNumber(number, API_ENTITY);
		return meta.callWebApi(meta, params);
	}
}
