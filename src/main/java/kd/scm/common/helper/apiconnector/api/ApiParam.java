/*
 * Describes the ordered parameters of an API's input or output. Each entry is a Field, and a
 * STRUCT field carries its own nested ApiParam as its schema. The public constructor passes each
 * given field to add, which keeps plain names at the top level and sends dotted names such as
 * "order.id" into the schema of a parent declared earlier, recursing for deeper paths. The list
 * fields and the name-to-index map mapping are kept in step, so the index from findField is the
 * position that getField reads.
 */
package kd.scm.common.helper.apiconnector.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/***
 * this class define the struct of input parameters or output parameters
 *
 */
public class ApiParam implements Serializable{
	
	private static final long serialVersionUID = -5708693332835110075L;
	
	/***The params list.*/
	private List<Field> fields = new ArrayList<Field>();
	
	/***The key is the params name. & the value is the index of list. */
	private Map<String,Integer> mapping = new HashMap<String, Integer>();
	
	/**
	 * Order matters: a dotted entry such as "order.id" needs "order" earlier in the list with data
	 * type STRUCT, or add throws IllegalArgumentException. For example, [order(STRUCT),
	 * order.id(STRING)] yields one top-level field order whose schema holds id.
	 */
	public ApiParam(List<Field> fields){
		for(Field field : fields){
			String name = field.name;
			String dataType = field.dataType;
			String title = field.title;
			Object defaultValue = field.defaultValue;
			boolean is_array = field.is_array;
			boolean required = field.required;
			add(name, dataType, title, is_array, required, defaultValue);
		}
	}
	
	/***
	 * get the count of the param.
	 *
	 */
	public int fieldCount(){
		return fields.size();
	}
	
	public List<Field> getFields(){
		return Collections.unmodifiableList(fields);
	}
	
	public Field getField(int index){
		return fields.get(index);
	}
	
	/**
	 * get the index of the parameter by it's name.
	 *              
	 */
	public int findField(String name){
		// A name that was never added gives -1. That includes a full dotted name like "order.id",
		// whose child lives only in the parent's schema and not in this map.
		Integer index = mapping.get(name);
		return index == null? -1 : index;
	}

	/**
	 * findField reads mapping while getField reads fields, so a replacement list and map must
	 * describe the same order.
	 */
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public Map<String, Integer> getMapping() {
		return mapping;
	}

	public void setMapping(Map<String, Integer> mapping) {
		this.mapping = mapping;
	}

	private void add(String name,String dataType,String title, boolean is_array, boolean required,Object defaultValue) {
		int dotIndex = name.indexOf('.');
		if(dotIndex < 0){
			// putIfAbsent records the index the new field is about to take. A repeated top-level
			// name keeps its first definition, and the later one is dropped without error.
			if(mapping.putIfAbsent(name, fields.size()) == null){
				Field field = new Field(name,dataType,title, is_array, required,defaultValue);
				fields.add(field);
			}
		}else{
			// Only the text before the first dot names the parent. The rest, which may hold more
			// dots, is passed to the parent's schema, so "a.b.c" reaches a's schema as "b.c" and
			// then b's schema as "c".
			String key = name.substring(0, dotIndex);
			Integer index = mapping.get(key);
			if(index == null){
				throw new IllegalArgumentException(ResManager.loadKDString("未声明字段（", "ApiParam_0", "scm-common-helper", new Object[0])+key+ResManager.loadKDString("）的类型，从上下文推断该字段应该结构或分录类型。", "ApiParam_1", "scm-common-helper", new Object[0]));
			}
			Field parentField = fields.get(index);
			// schema is created only for fields whose data type is STRUCT, so a parent of any
			// other type cannot hold sub-fields.
			if(parentField.schema == null){
				throw new IllegalArgumentException(ResManager.loadKDString("字段（", "ApiParam_2", "scm-common-helper", new Object[0])+parentField.name+ResManager.loadKDString("）是（", "ApiParam_3", "scm-common-helper", new Object[0])+parentField.dataType+ResManager.loadKDString("）数据类型，不能包含下级字段。", "ApiParam_4", "scm-common-helper", new Object[0]));
			}
			parentField.schema.add(name.substring(dotIndex + 1),dataType,title, is_array, required, defaultValue);
		}
	}
	
	public String toString(){
		return fields.toString();
	}
	
	/**
	 * Used by Field to create the empty schema of a STRUCT field, which then fills through add.
	 */
	private ApiParam(){}
	
	/***
	 *  the detail of the param
	 */
	public static class Field implements Comparable<Field>,Serializable{
		
		/***
		 * the name of param
		 */
		private String name;
		/**
		 * the data type of param
		 */
		private String dataType;
		
		/***
		 * the title of param
		 */
		private String title;
		
		/***
		 * is this param is a list?
		 */
		private boolean is_array;
		
		/***
		 * is this param required? 
		 */
		private boolean required;
		
		/***
		 * the default value of this param.
		 */
		private Object defaultValue;
		
		/***
		 * the detail of the struct, and only the struct type has this attribute
		 */
		private ApiParam schema;
		
		public Field(){
			
		}
		
		public Field(String name,String dataType,String title, boolean is_array, boolean required,Object defaultValue){
			this.name = name;
			this.dataType = dataType;
			this.title = title;
			this.is_array = is_array;
			this.required = required;
			// Only the exact, case-sensitive value "STRUCT" gets a schema. Any other type leaves
			// it null, which add treats as unable to hold sub-fields.
			if("STRUCT".equals(dataType)){		
				schema = new ApiParam();
			}
			this.defaultValue = defaultValue;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public boolean isIs_array() {
			return is_array;
		}

		public void setIs_array(boolean is_array) {
			this.is_array = is_array;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}

		public void setDefaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
		}

		public void setSchema(ApiParam schema) {
			this.schema = schema;
		}

		public String getTitle() {
			return title;
		}
	
		public boolean isArray() {
			return is_array;
		}
		
		public boolean isRequired() {
			return required;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}
	
		public String getName(){
			return name;
		}
		
		public ApiParam getSchema(){
			return schema;
		}
		
		public String getDataType(){
			return this.dataType;
		};
		
		public String toString(){
			return name;
		}

		@Override
		public int compareTo(Field o) {
			// Ordering is by name alone and case-sensitive. It throws NullPointerException if
			// either name is null.
			return name.compareTo(o.name);
		}
	}
}
