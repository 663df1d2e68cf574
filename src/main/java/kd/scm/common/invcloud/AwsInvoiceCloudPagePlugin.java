/*
 * Form plugin that embeds invoice cloud pages in an HTML control and reports chosen invoices back
 * to the parent form. On data binding it reads actionType from the form's custom parameters and
 * shows the select, single-invoice or list page. For selection it also points a second iframe at a
 * websocket page whose URL carries a signed client id. Results come back through customEvent,
 * which returns the serial numbers to the parent, records a state in the page cache and closes.
 * beforeClosed and confirmCallBack use that state and a cached confirmation flag so that leaving
 * the select page without a result first asks the user.
 */
package kd.scm.common.invcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.invcloud.bean.aws.IframeParam;
import kd.scm.common.invcloud.bean.aws.ImportInvoiceIframeUrlReqParam;
import kd.scm.common.invcloud.bean.aws.InvoiceCloudCfg;
import kd.scm.common.invcloud.bean.aws.ShowInvoiceUrlReqParam;
import kd.scm.common.util.AwsMD5Util;

public class AwsInvoiceCloudPagePlugin extends AbstractFormPlugin {
	
	private static Log log = LogFactory.getLog(AwsInvoiceCloudPagePlugin.class);
	
	private static final String IFRAME_WEB_SOCKET = "iframewebsocket";
	//上一次页面的状态
	protected final String STATE = "state";

	@Override
	public void beforeBindData(EventObject e) {
		try {
			//前端传来的操作类型，选择发票、查看发票、查看列表
			String actionType = getParam("actionType");
			if("selectInvoice".equals(actionType)) {
				selectInvoice();
			} else if("viewInvoice".equals(actionType)) {
				viewInvoice();
			} else if("viewInvoiceList".equals(actionType)) {
				viewInvoiceList();
			}
			
		} catch (Exception exception) {
			log.error("加载发票云页面之前出现异常", exception);
			Map<String, Object> m = new HashMap<>(8);
			m.put("state", "1");
			m.put("msg", ResManager.loadKDString("加载发票云页面之前出现异常，请联系管理员。", "AwsInvoiceCloudPagePlugin_0", "scm-sccore-common", new Object[0]));
			getView().returnDataToParent(m);
			// STATE is cached before close() so that beforeClosed sees a non-blank state and skips
			// the leave prompt.
			getPageCache().put(STATE, "1");
			getView().close();
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		String state = getPageCache().get(STATE);
		String actionType = getParam("actionType");
		log.info("state: " + StringUtils.defaultString(state) + "; actionType: " + StringUtils.defaultString(actionType));
		// Only the select page prompts, and only while no result or failure has been recorded.
		if(StringUtils.equals(actionType, "selectInvoice") && StringUtils.isBlank(state)){
			// confirmCallBack sets this flag to true after the user answers Yes, so the second
			// close passes straight through.
			boolean realyClose = Boolean.parseBoolean(StringUtils.defaultString(getPageCache().get("closeImportInvoiceCloudPage"), "false"));
			if(!realyClose) {
				try {
					String msg = getShowMessageBeforeCloseImportInvoicePage();
					if(StringUtils.isNotBlank(msg)) {
						getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeImportInvoiceCloudPage"));
						// Cancelling keeps the page open while the confirm dialog waits. If an
						// override of getShowMessageBeforeCloseImportInvoicePage returns a blank
						// message, the page closes without asking.
						e.setCancel(true);
					}
				} catch (Exception e2) {
					log.info(e2.getMessage());
					getView().showErrorNotification(e2.getMessage());
				}
			}
			
		}else if(StringUtils.isNotBlank(state)) {
			//移除缓存数据
			getPageCache().remove(STATE);
		}
	}
	
	/**
	 * 重写该方法修改选发票页面关闭前提示文案
	 * @return
	 */
	public String getShowMessageBeforeCloseImportInvoicePage() {
		return ResManager.loadKDString("关闭窗口后，再打开需重新扫描，是否关闭？", "AwsInvoiceCloudPagePlugin_1", "scm-sccore-common", new Object[0]);
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if(StringUtils.equals(callBackId, "closeImportInvoiceCloudPage")) {
			String resultValue = messageBoxClosedEvent.getResultValue();
			if(StringUtils.equals(resultValue, "Yes")) {
				// The flag must be cached before close(), because close re-enters beforeClosed,
				// which reads it.
				getPageCache().put("closeImportInvoiceCloudPage", "true");
				getView().close();
			}
		}else {
			getPageCache().put("closeImportInvoiceCloudPage", "false");
		}
	}
	
	//查看发票动作
	private void viewInvoice() {
		String showInvoiceParamStr = getParam("showInvoiceUrlReqParam");
		ShowInvoiceUrlReqParam request = new ShowInvoiceUrlReqParam();
		// Without the parameter the request stays an empty bean whose fields are null. The toMap
		// copy in the builder then throws, and the error is shown as a notification.
		if (StringUtils.isNotBlank(showInvoiceParamStr)) {
			request = JSON.parseObject(showInvoiceParamStr, ShowInvoiceUrlReqParam.class);
		}
		try {
			IframeParam iframeParam = getShowInvoiceIframeParam(request, getView());
			showURL(iframeParam.getUrl());
		} catch (Exception ex) {
			log.error(ex);
			getView().showErrorNotification(ex.getMessage());
		}
	}
	
	//查看发票列表动作
	private void viewInvoiceList() {
		String showInvoiceParamStr = getParam("showInvoiceUrlReqParam");
		ShowInvoiceUrlReqParam request = new ShowInvoiceUrlReqParam();
		if (StringUtils.isNotBlank(showInvoiceParamStr)) {
			request = JSON.parseObject(showInvoiceParamStr, ShowInvoiceUrlReqParam.class);
		}
		try {
			IframeParam iframeParam = getShowInvoiceIframeListParam(request, getView());
			showURL(iframeParam.getUrl());
		} catch (Exception ex) {
			log.error(ex);
			getView().showErrorNotification(ex.getMessage());
		}
	}

	/**
	 * 获取查看发票列表页的url和上送的参数，根据实际组件需求自行实现该方法
	 *
	 * @param request
	 *            查看发票的请求参数
	 * @param formView
	 *            当前页面视图
	 */
	public IframeParam getShowInvoiceIframeListParam(ShowInvoiceUrlReqParam request, IFormView formView) {
		String url = KingdeeInvoiceCloudConfig.getInvoiceListURL_PC();
		String userKey = request.getUserKey();
		log.info("查看发票列表url:" + url);
		IframeParam iframeParam = new IframeParam();
		Map<String, String> showInvoiceParam = new HashMap(8);
		showInvoiceParam.put("userKey", userKey);
		// For userKey "a b" this builds url?userKey=a+b, while the content map carries the same
		// pair unencoded.
		String iframeUrl = url + "?" + transferMapToUrlParam(showInvoiceParam);
		iframeParam.setUrl(iframeUrl);
		// Copies the pairs into a Map<String,Object> for setContent. Collectors.toMap throws on a
		// null value, so a missing userKey ends in the catch of the caller.
		Map<String, Object> temp = showInvoiceParam.entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
		iframeParam.setContent(temp);
		return iframeParam;
	}

	/**
	 * 获取查看单张发票的url和上送的参数，根据实际组件需求自行实现该方法
	 *
	 * @param request
	 *            查看发票的请求参数
	 * @param formView
	 *            当前页面视图
	 */
	public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam request, IFormView formView) {
		String url = KingdeeInvoiceCloudConfig.getInvoiceViewURL_PC();
		String userKey = request.getUserKey();
		String serialNo = request.getSerialNo();
		log.info("查看发票列表url:" + url);
		IframeParam iframeParam = new IframeParam();
		Map<String, String> showInvoiceParam = new HashMap(8);
		showInvoiceParam.put("serialNo", serialNo);
		showInvoiceParam.put("userKey", userKey);
		// serialNo and userKey both go through transferMapToUrlParam, so their order in the query
		// follows HashMap iteration, not insertion.
		String iframeUrl = url + "?" + transferMapToUrlParam(showInvoiceParam);
		iframeParam.setUrl(iframeUrl);
		Map<String, Object> temp = showInvoiceParam.entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
		iframeParam.setContent(temp);
		return iframeParam;
	}
	
	// 选择发票的动作，承接前端上送的参数
	private void selectInvoice() {
		ImportInvoiceIframeUrlReqParam request = new ImportInvoiceIframeUrlReqParam();
		String requestJson = "";
		if (StringUtils.isNotBlank(requestJson = getParam("importInvoiceIframeUrlReqParam"))) {
			request = JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqParam.class);
		}
		try {
			// The builder fills both URLs: the page URL goes to the HTML control, and the socket
			// URL goes to the iframewebsocket control, which the form must contain.
			IframeParam iframeParam = getImportInvoiceIframeParam(request, getView());

			IFrame socketIFrame = (IFrame) this.getControl(IFRAME_WEB_SOCKET);
			socketIFrame.setSrc(iframeParam.getSocketUrl());
			showURL(iframeParam.getUrl());
		} catch (Exception ex) {
			log.error(ex);
			getView().showErrorNotification(ex.getMessage());
		}
	}

	/**
	 * 组件加载网页
	 *
	 * @param url
	 */
	private void showURL(String url) {
		log.info("展示URL: " + url);
		Html htmlap = (Html)this.getControl("htmlap");
		// 转义后再放入html属性，浏览器解析时会还原
		String safeUrl = url == null ? null : url.replace("&", "&amp;").replace("'", "&#39;")
				.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		String htmlContent = "<iframe id='invoicepageframe' style='width:100%;border:0px;' src='"+
				safeUrl + "' ></iframe>";
		htmlap.setConent(htmlContent);
	}

	/**
	 * 获取选发票的url和上送的参数，根据实际组件需求自行修改
	 *
	 * @param request
	 *            选发票的请求参数，存有公司id等参数
	 * @param formView
	 *            当前页面视图
	 */
	public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView formView) {
		// Looked up by the invoice company id. Its tax number and client credentials feed the
		// socket parameters.
		InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId());

		// The timestamp comes from the caller and is both sent as-is and folded into the sign, so
		// the two must match.
		String timestamp = request.getTimestamp();
		// 需要传递给选发票页面的参数
		Map<String, String> showInvoiceParam = new HashMap(8);
		// Values are URL-encoded when they go into the URL.
		showInvoiceParam.put("gridParam", request.getGridParam());
		showInvoiceParam.put("optMode", request.getOptMode());
		showInvoiceParam.put("userKey", request.getUserKey());
		showInvoiceParam.put("sourceType", request.getSourceType());
		showInvoiceParam.put("linkKey", request.getLinkKey());

		// 选发票的url
		String url = KingdeeInvoiceCloudConfig.getInvoiceSelectURL_PC();

		// 上送的参数拼成URL
		String iframeUrl = url + "?" + transferMapToUrlParam(showInvoiceParam);
		log.info("选择发票的url: " + url);

		// 获取socketurl上送的字段
		Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, request.getLinkKey(),
				formView.getPageId());
		// 明确这个socket的actionType为选发票
		params.put("actionType", "selectInvoice");
		//发票云socket服务接口
		String socketUrl = this.getCtxPath() + "/ws.html?" + transferMapToUrlParam(params);
		log.info("选择发票的socketurl: " + socketUrl);

		// 出参包含选发票的url和上送的socketurl
		IframeParam iframeParam = new IframeParam();
		iframeParam.setUrl(iframeUrl);
		iframeParam.setSocketUrl(socketUrl);
		Map<String, Object> temp = showInvoiceParam.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
		iframeParam.setContent(temp);
		return iframeParam;

	}

	private Map<String, String> getInvoicePCPageSocketParams(InvoiceCloudCfg config, String timestamp, String linkKey, String pageId) {
		RequestContext requestContext = RequestContext.get();
		// eid carries the current user id.
		String userId = requestContext.getUserId();
		String taxRegNum = config.getTaxRegnum();
		String client_id = config.getClientId();
		String client_secret = config.getClientSecret();

		Map<String, String> urlParams = new HashMap(8);
		urlParams.put("timestamp", String.valueOf(timestamp));
		urlParams.put("client_id", client_id);

		urlParams.put("tin", taxRegNum);
		// sign is the MD5 of client_id, client_secret and timestamp joined with no separator, so
		// the secret itself is not put into the URL.
		String rawSign = client_id + client_secret + timestamp;
		urlParams.put("sign", AwsMD5Util.md5crypt(rawSign));

		urlParams.put("eid", userId);
		urlParams.put("pageid", pageId);
		urlParams.put("clientType", "pc");
		urlParams.put("linkKey", linkKey);

		// 环境参数
		urlParams.put("env", (KingdeeInvoiceCloudConfig.isProduct()) ? "prod" : "test");
		return urlParams;
	}

	private String getCtxPath() {
		// Appends invoicecloud directly to the client context path with no separator added.
		return RequestContext.get().getClientFullContextPath() + "invoicecloud";
	}

	/**
	 * 前端拼装URL
	 *
	 * @param map
	 * @return
	 */
	private String transferMapToUrlParam(Map<String, String> map) {
		if (map != null && !map.isEmpty()) {
			// Joins key=value pairs with &. Values are URL-encoded, keys are not, and the order
			// follows the map's iteration.
			String urlParam = map.entrySet().stream().map(entry -> entry.getKey() + "=" + encodeUrlValue(entry.getValue()))
					.collect(Collectors.joining("&"));
			return urlParam;
		} else {
			// A null or empty map gives an empty query, leaving the URL ending in a bare ?.
			return "";
		}
	}

	private static String encodeUrlValue(String value) {
		try {
			// UTF-8 form encoding turns a space into + and, through String.valueOf, a null value
			// into the text null.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset in every JVM, so this wrap only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 接收前端的自定义事件并处理发票云返回的数据
	 *
	 * @param e 自定义事件
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String msg = e.getEventArgs();
		log.info("【发票云】aws接收前端的调用" + msg);
		// The front end passes the invoice cloud result as a JSON string in the event arguments.
		handleInvoiceData(msg);
	}

	protected void handleInvoiceData(String msg) {
		EditInvoiceReturnDataVO returnDataVO = JSON.parseObject(msg, EditInvoiceReturnDataVO.class);
		if (!returnDataVO.getSuccess()) {
			getView().showErrorNotification(ResManager.loadKDString("发票云返回数据格式异常,请联系管理员。", "AwsInvoiceCloudPagePlugin_0", "scm-sccore-common", new Object[0]));
		} else {
			Map<String, String> returnMap = new HashMap<>();
			returnMap.put(STATE, "0");
			String serialNo = returnDataVO.getSerialNo();
			log.info("发票云返回发票序列号: " + serialNo);
			// Fallback: when serialNo is empty, the numbers are read from
			// option.data.invoiceSerialNos.
			if(StringUtils.isEmpty(serialNo) && returnDataVO.getOption() != null) {
				serialNo = returnDataVO.getOption().getJSONObject("data").getString("invoiceSerialNos");
				log.info("发票云返回发票序列号 option :" + serialNo);
			}
			// serialNos may still be null if neither source held it, and the parent receives it
			// as-is.
			returnMap.put("serialNos", serialNo);
			getView().returnDataToParent(returnMap);
			// Recording state 0 ahead of close() is what stops beforeClosed from asking again.
			getPageCache().put(STATE, "0");
			getView().close();
		}
	}

	protected String getParam(String key) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object object = customParams.get(key);
		// Missing keys give an empty string rather than null, which is why callers test with
		// isNotBlank.
		return object != null ? object.toString() : "";
	}

	/**
	 * 发票云返回的数据
	 */
	protected static class EditInvoiceReturnDataVO {
		private Boolean success;

		private JSONObject option;

		private String serialNo;

		public Boolean getSuccess() {
			return this.success;
		}

		public void setSuccess(Boolean success) {
			this.success = success;
		}

		public String getSerialNo() {
			return serialNo;
		}

		public void setSerialNo(String serialNo) {
			this.serialNo = serialNo;
		}

		public void setOption(JSONObject option) {
			this.option = option;
		}

		public JSONObject getOption() {
			return option;
		}
	}
}
