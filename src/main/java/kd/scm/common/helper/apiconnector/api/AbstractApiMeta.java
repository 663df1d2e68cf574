package kd.scm.common.helper.apiconnector.api;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Definition of an external API (or a set of them) read from its config record; the subclasses
 * call it. Instances are kept in the app cache, so they hold plain values only.
 */
public abstract class AbstractApiMeta implements Serializable {

	/**
	 * Kept fixed so that instances serialized into the cache stay readable.
	 */
	private static final long serialVersionUID = 4316574406351542306L;

	private Long id;

	private String number;

	private String name;

	/**
	 * Leaves id, number and name null.
	 */
	protected AbstractApiMeta() {
	}

	/**
	 * cfg must carry the id, number and name fields.
	 */
	protected AbstractApiMeta(DynamicObject cfg) {
		this.id = cfg.getLong("id");
		this.number = cfg.getString("number");
		this.name = cfg.getString("name");
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public abstract void test(DynamicObject config);

	public abstract ApiParam getInputs();

	public abstract ApiParam getOutputs();

	/**
	 * The meta is passed explicitly alongside the receiver.
	 */
	public abstract Object invokeApi(AbstractApiMeta apiMeta, Map<String, Object> params);

	public abstract Object invokeApiChangeDataSource(String realDataSource, AbstractApiMeta apiMeta, Map<String, Object> params);

	public abstract Object callWebApi(AbstractApiMeta apiMeta, Map<String, Object> params);
}
