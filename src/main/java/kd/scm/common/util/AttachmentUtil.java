/*
 * Manages attachment records of type bos_attachment that belong to bills. It builds new attachment
 * rows from a map or from an existing row, and uploads streams to the attachment file service
 * under a tenant-specific path. It also downloads file contents over HTTP into memory, builds an
 * EIP download URL, and copies, deletes or queries rows for a bill and panel. The getFilters
 * overloads produce the shared three-part filter (bill id as text, bill type, panel) used by the
 * copy, delete and query methods. Copies are new rows pointing at the same FFileId, so no file
 * content is duplicated.
 */
package kd.scm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.eip.config.EipConfigration;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;

public class AttachmentUtil {

    /**
     * Shared logger used to record upload URLs, copy filters and copied file names.
     */
    private static Log log = LogFactory.getLog(AttachmentUtil.class);

    /**
     * Builds an unsaved bos_attachment row for the bill from a map with keys id, name, simpleName,
     * sizeInByte, url and description; the caller must save it. The map's id becomes FNUMBER and
     * url becomes FFileId. Both name fields are name + "." + simpleName, so name "contract" with
     * simpleName "pdf" gives "contract.pdf", while a missing key shows up as the text "null".
     */
    public static DynamicObject createAttachmentData(DynamicObject bill, Map<String, Object> attachMap) {
        ORM orm = ORM.create();
        DynamicObject attachment = orm.newDynamicObject("bos_attachment");
        attachment.set("id", orm.genLongId("bos_attachment"));
        attachment.set("FNUMBER", attachMap.get("id"));
        attachment.set("FBillType", bill.getDataEntityType().getName());
        attachment.set("FTEMPPAGEID", "");
        // The bill key is stored as text, which is why every getFilters overload compares FInterID
        // against string values.
        attachment.set("FInterID", String.valueOf(bill.getPkValue()));
        Date today = new Date();
        attachment.set("fcreatetime", today);
        String name = String.valueOf(attachMap.get("name"));
        attachment.set("FaliasFileName", name + "." + attachMap.get("simpleName"));
        attachment.set("FAttachmentName", name + "." + attachMap.get("simpleName"));
        attachment.set("FExtName", attachMap.get("simpleName"));
        //附件大小
        attachment.set("FATTACHMENTSIZE", attachMap.get("sizeInByte"));
        attachment.set("FFileId", attachMap.get("url"));// 附件url
        // The creator is the user of the current request, not a value from the map.
        attachment.set("FCREATEMEN", RequestContext.get().getUserId());// 创建人
        attachment.set("FTEMPPAGEID", "");

        // The panel is fixed, so getFilters-based lookups find these rows only when given
        // "attachmentpanel" as the panel.
        attachment.set("fattachmentpanel", "attachmentpanel");
        //附件描述
        Object description = attachMap.get("description");
        // A description is written only if it is non-null, non-empty and not the literal text
        // "null" that String.valueOf produces for a null held elsewhere.
        if (description != null && String.valueOf(description).length() > 0 && !String.valueOf(description).equals("null")) {
            attachment.set("FDESCRIPTION", description);
        }
        return attachment;
    }

    /**
     * Clones an existing attachment row onto another bill with a fresh id and the current time,
     * keeping the source file reference and names. Unlike the map variant, the creator comes from
     * the source row's fcreatemen.id. The panel is forced to "attachmentpanel" whatever the source
     * panel was. The row is returned unsaved.
     */
    public static DynamicObject createAttachmentData(DynamicObject bill, DynamicObject attach) {
        ORM orm = ORM.create();
        DynamicObject attachment = orm.newDynamicObject("bos_attachment");
        attachment.set("id", orm.genLongId("bos_attachment"));
        attachment.set("FNUMBER", attach.get("FNUMBER"));
        attachment.set("FBillType", bill.getDataEntityType().getName());
        attachment.set("FTEMPPAGEID", attach.get("FTEMPPAGEID"));
        attachment.set("FInterID", String.valueOf(bill.getPkValue()));
        Date today = new Date();
        attachment.set("fcreatetime", today);
        attachment.set("FaliasFileName", attach.get("FaliasFileName"));
        attachment.set("FAttachmentName", attach.get("FAttachmentName"));
        attachment.set("FExtName", attach.get("FExtName"));
        //附件大小
        attachment.set("FATTACHMENTSIZE", attach.get("FATTACHMENTSIZE"));
        attachment.set("FFileId", attach.get("FFileId"));// 附件url
        attachment.set("FCREATEMEN", attach.get("fcreatemen.id"));// 创建人
        attachment.set("FTEMPPAGEID", attach.get("FTEMPPAGEID"));

        attachment.set("fattachmentpanel", "attachmentpanel");
        attachment.set("FDESCRIPTION", attach.get("FDESCRIPTION"));

        return attachment;
    }

    /**
     * Uploads the stream to the attachment file service and returns the URL the service reports.
     * The storage path is /public/attachment/{tenantId}/pur/{uid}/{name}.{simpleName}; for
     * example, tenant 100, uid abc, name report and simpleName xlsx give
     * /public/attachment/100/pur/abc/report.xlsx. The stream is closed after a successful upload
     * call, and a close failure becomes a KDBizException carrying the stack trace.
     */
    public static String uploadFile(InputStream in, Map<String, Object> attachMap) {
        String url = "";
        String fileName = String.valueOf(attachMap.get("name"));
        String uuid = String.valueOf(attachMap.get("uid"));
        String fileType = String.valueOf(attachMap.get("simpleName"));

        //租户id
        String tenantId = CacheKeyUtil.getAcctId();
        /**
         * {tenantId}:租户id fileName：调用文件服务时的一个参数，设置成文件名即可。
         *
         * uuid：文件唯一标识。
         * 路径格式：/public/attachment/{tenantId}/pur/{uuid}/{fileName}.{fileType}
         */

        StringBuilder pathSb = new StringBuilder();
        String path = "";
        path = pathSb.append("/public/attachment/")
                .append(tenantId).append("/pur/")
                .append(uuid).append('/').append(fileName).append('.').append(fileType).toString();
        // The item name is the file name with its extension; the path decides where the service
        // places it.
        FileItem fileItem = new FileItem(fileName + "." + fileType, path, in);
        FileService service = FileServiceFactory.getAttachmentFileService();//获取附件服务
        url = service.upload(fileItem);//上传
        if (!StringUtils.isEmpty(url)) {
            log.info("url=======>" + url);
        }
        try {
            in.close();
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtil.getStackTrace(e));
        }
        return url;
    }

    /**
     * 服务器下载附件到本地测试环境
     *
     * @param url       附件地址
     * @param attachMap 附件信息
     * @return 附件流
     */
    public static InputStream getFileAndOut(String url, Map<String, Object> attachMap) {
        // useSystemProperties lets JVM settings such as proxy properties apply to this request.
        HttpClient client = HttpClientBuilder.create().useSystemProperties().build();
        InputStream inputStream = null;
        FileOutputStream out = null;
        HttpGet get = null;
        // A null or blank URL is rejected with KDBizException before any request is made.
        if (url != null && !"".equals(url.trim())) {
            try {
                URI uri = new URI(url);
                get = new HttpGet(uri);
                HttpResponse e = client.execute(get);
                inputStream = e.getEntity().getContent();

                byte[] bytes = new byte[1024];
                StringBuilder filePath = new StringBuilder();
                filePath.append("D:").append(File.separator).append("work").append(File.separator)
                        .append("testFile").append(File.separator);
                // The folder is the setting kd.scm.attachment.outdir, D:\work\testFile\ when unset.
                File folder = new File(System.getProperty("kd.scm.attachment.outdir", filePath.toString()));
                folder.mkdirs();
                // FilenameUtils.getName keeps only the last path segment, so name "../x" with
                // simpleName "txt" is written as "x.txt" inside the folder.
                File file = new File(folder, FilenameUtils.getName(  attachMap.get("name")+"."+attachMap.get("simpleName")));
                int index;
                out = new FileOutputStream(file);
                // The content is also kept in memory, so the stream returned can still be read.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // Each chunk of up to 1024 bytes goes both to the local file and to the in-memory
                // buffer, with a flush per chunk.
                while ((index = inputStream.read(bytes)) != -1) {
                    out.write(bytes, 0, index);
                    out.flush();
                    content.write(bytes, 0, index);
                }
                // The consumed HTTP stream is replaced by an in-memory copy, because the finally
                // block releases the connection before the caller reads.
                inputStream = new ByteArrayInputStream(content.toByteArray());
            } catch (IOException e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        throw new KDBizException(ExceptionUtil.getStackTrace(ioException));
                    }
                }
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            } catch (URISyntaxException e) {
                log.info(e.toString());
            } finally {
                if (get != null) {
                    get.releaseConnection();
                }
                // A failure while closing the local file is logged and does not override the
                // result.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioException) {
                        log.error(ioException);
                    }
                }
            }

        } else {
            throw new KDBizException("url is empty.");
        }
        return inputStream;
    }

    /**
     * Downloads the URL fully into memory and returns a ByteArrayInputStream, so the connection
     * can be released in finally without losing data. Unlike getFileAndOut, it writes nothing to
     * disk. Any failure, including a malformed URL, is wrapped in KDBizException with its stack
     * trace.
     */
    public static InputStream getFile(String url) {
        HttpClient client = HttpClientBuilder.create().useSystemProperties().build();
        InputStream inputStream = null;
        HttpGet get = null;
        if (url != null && !"".equals(url.trim())) {
            try {
                URI uri = new URI(url);
                get = new HttpGet(uri);
                HttpResponse e = client.execute(get);
                inputStream = e.getEntity().getContent();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 only at end of stream, so "> -1" stops exactly where "!= -1"
                // would.
                while ((len = inputStream.read(buffer)) > -1) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                inputStream = new ByteArrayInputStream(baos.toByteArray());
            } catch (Exception exception) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        throw new KDBizException(ExceptionUtil.getStackTrace(ioException));
                    }
                }
                throw new KDBizException(ExceptionUtil.getStackTrace(exception));
            } finally {
                if (get != null) {
                    get.releaseConnection();
                }
            }

        } else {
            throw new KDBizException("url is empty.");
        }
        return inputStream;
    }

    public static String getUrl(String attachId) {
        StringBuilder urlSb = new StringBuilder();
        StringBuilder urlSufix = new StringBuilder();
        String token = ApiUtil.Login();
        try {
            // UTF-8 is a standard charset that every JVM supports, so the catch below cannot
            // normally be reached.
            token = URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(ExceptionUtil.getStackTrace(e));
        }
        urlSb.append(EipConfigration.getHOST()).append(':').append(EipConfigration.getPORT())
                .append("/easportal/eip/")
                .append("getAttachment");
        urlSufix.append("?id=").append(attachId).append("&token=").append(token);

        return urlSb.append(urlSufix).toString();

    }

    /**
     * 从sourceBill 的附件分录复制到 targetBill
     *
     * @param sourceBillName    源单据标识
     * @param sourceBillId      源单据ID
     * @param sourceAttachPanel 源附件分录
     * @param targetBillName    目标单据标识
     * @param targetBillId      目标单据ID
     * @param targetAttachPanel 目标附件分录
     * @return 是否复制成功
     */
    public static Map<String, Object> copyAttachment(String sourceBillName, long sourceBillId, String sourceAttachPanel,
                                                     String targetBillName, long targetBillId, String targetAttachPanel) {
        Map<String, Object> resultMap = new HashMap<>();
        // The map is never changed later, so it always reports success with an empty message;
        // failures reach the caller only as exceptions.
        resultMap.put("succed", Boolean.TRUE);//成功
        resultMap.put("message", "");//提示
        ORM orm = ORM.create();
        // These filters match those built by getFilters(String, long, String).
        QFilter[] filters = new QFilter[]{new QFilter("FInterID", "=", String.valueOf(sourceBillId)),
                new QFilter("FBillType", "=", sourceBillName),
                new QFilter("fattachmentpanel", "=", sourceAttachPanel)};
        String selectFileds = DynamicObjectUtil.getSelectfields("bos_attachment", false);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bos_attachment", selectFileds, filters);
        // The indexes are used only to print each filter in the log line.
        final int fInterIDIdx = 0;
        final int fBillTypeIdx = 1;
        final int fattachmentpanelIdx = 2;
        log.info("@@copyAttachment过滤条件:" + filters[fInterIDIdx] + "&"
                + filters[fBillTypeIdx] + "&"
                + filters[fattachmentpanelIdx] + "查询到附件" + objs.length + "个");

        List<DynamicObject> attchList = new ArrayList<>(objs.length);
        // One id per loaded row is generated in a single batch and consumed in order through
        // index.
        long ids[] = orm.genLongIds("bos_attachment", objs.length);
        int index = 0;
        for (DynamicObject attach : objs) {
            // Both the alias and the attachment name come from the source's fattachmentname, so
            // the source alias is not carried over.
            String name = (String) attach.get("fattachmentname");

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynamicObject.set("id", ids[index++]);
            dynamicObject.set("FNUMBER", attach.get("fnumber"));
            dynamicObject.set("FBillType", targetBillName);
            dynamicObject.set("FInterID", String.valueOf(targetBillId));
            Date today = new Date();

            dynamicObject.set("FModifyTime", today);
            dynamicObject.set("fcreatetime", today);
            dynamicObject.set("FaliasFileName", name);
            log.info("@@附件名称:" + name);
            dynamicObject.set("FAttachmentName", name);

            dynamicObject.set("FExtName", attach.get("fextname"));
            dynamicObject.set("FATTACHMENTSIZE", attach.get("fattachmentsize"));
            dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());// 创建人
            dynamicObject.set("fattachmentpanel", targetAttachPanel);
            dynamicObject.set("fdescription", attach.get("fdescription"));
            // Copying FFileId makes the new row reference the same stored file rather than a
            // duplicate.
            dynamicObject.set("FFileId", attach.get("FFileId"));
            attchList.add(dynamicObject);
        }
        // attchList is never null; the size check skips the save when the source has no
        // attachments.
        if (attchList != null && attchList.size() > 0) {
            SaveServiceHelper.save(attchList.toArray(new DynamicObject[0]));
        }
        return resultMap;
    }

    /**
     * 复制附件到目标附件分录
     *
     * @param sourceBillName    源单据标识
     * @param sourceBillId      源单据ID
     * @param sourceAttachPanel 源附件分录
     * @param targetBillName    目标单据标识
     * @param targetBillId      目标单据ID
     * @param targetAttachPanel 目标附件分录
     * @param attNumbers        源附件编号
     */
    public static void copyAttachmentByAttNumber(String sourceBillName, long sourceBillId, String sourceAttachPanel,
                                                 String targetBillName, long targetBillId, String targetAttachPanel, List<String> attNumbers) {
        // Limits the copy to source rows whose fnumber is in attNumbers, on top of the bill, type
        // and panel conditions.
        QFilter numberFilter = new QFilter("fnumber", "in", attNumbers);
        List<QFilter> filters = getFilters(sourceBillName, sourceBillId, sourceAttachPanel);
        filters.add(numberFilter);

        copyAttachmentByFilters(targetBillName, targetBillId, targetAttachPanel, filters);
    }

    /**
     * Returns a mutable list, so callers such as copyAttachmentByAttNumber can append more
     * filters. The bill id is turned into text to match how FInterID is stored.
     */
    public static List<QFilter> getFilters(String sourceBillName, long sourceBillId, String sourceAttachPanel) {

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("FInterID", "=", String.valueOf(sourceBillId)));
        qFilters.add(new QFilter("FBillType", "=", sourceBillName));
        qFilters.add(new QFilter("fattachmentpanel", "=", sourceAttachPanel));
        return qFilters;
    }

    /**
     * The ids are already text here, so they go straight into an "in" filter.
     */
    public static List<QFilter> getFilters(String sourceBillName, Set<String> sourceBillId, String sourceAttachPanel) {

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("FInterID", "in", sourceBillId));
        qFilters.add(new QFilter("FBillType", "=", sourceBillName));
        qFilters.add(new QFilter("fattachmentpanel", "=", sourceAttachPanel));
        return qFilters;
    }

    /**
     * Converts each Long id to text for the "in" filter; duplicate ids collapse in the set.
     */
    public static List<QFilter> getFilters(String sourceBillName, List<Long> sourceBillIds, String sourceAttachPanel) {

        List<QFilter> qFilters = new ArrayList<>();
        Set<String> newSID = new HashSet<>(sourceBillIds.size());
        for (Long sid : sourceBillIds) {
            newSID.add(String.valueOf(sid));
        }
        qFilters.add(new QFilter("FInterID", "in", newSID));
        qFilters.add(new QFilter("FBillType", "=", sourceBillName));
        qFilters.add(new QFilter("fattachmentpanel", "=", sourceAttachPanel));
        return qFilters;
    }

    /**
     * 按过滤条件复制附件到目标附件分录
     *
     * @param targetBillName    目标单据标识
     * @param targetBillId      目标单据ID
     * @param targetAttachPanel 目标附件分录
     * @param filters           源附件过滤条件
     */
    public static void copyAttachmentByFilters(String targetBillName, long targetBillId, String targetAttachPanel, List<QFilter> filters) {
        log.info("@@copyAttachmentByFilters:" + filters);
        ORM orm = ORM.create();
        String selectFileds = DynamicObjectUtil.getSelectfields("bos_attachment", false);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bos_attachment", selectFileds, filters.toArray(new QFilter[0]));

        List<DynamicObject> attchList = new ArrayList<>(objs.length);
        // An id is pre-generated for each loaded row, so index never runs past the array.
        long ids[] = orm.genLongIds("bos_attachment", objs.length);
        int index = 0;
        for (DynamicObject attach : objs) {
            String name = (String) attach.get("fattachmentname");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynamicObject.set("id", ids[index++]);
            dynamicObject.set("FNUMBER", attach.get("fnumber"));
            dynamicObject.set("FBillType", targetBillName);
            dynamicObject.set("FInterID", String.valueOf(targetBillId));
            Date today = new Date();
            dynamicObject.set("FModifyTime", today);
            dynamicObject.set("fcreatetime", today);
            dynamicObject.set("FaliasFileName", name);
            dynamicObject.set("FAttachmentName", name);
            log.info("@@附件名称:" + name);
            dynamicObject.set("FExtName", attach.get("fextname"));
            dynamicObject.set("FATTACHMENTSIZE", attach.get("fattachmentsize"));
            dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());// 创建人
            dynamicObject.set("fattachmentpanel", targetAttachPanel);
            dynamicObject.set("fdescription", attach.get("fdescription"));
            dynamicObject.set("FFileId", attach.get("FFileId"));
            attchList.add(dynamicObject);
        }
        if (attchList != null && attchList.size() > 0) {
            SaveServiceHelper.save(attchList.toArray(new DynamicObject[0]));
        }
    }

    /***
     * 删除附件
     */
    public static void deleteAttachements(String billName, long billId, String attachPanel) {
        // Deletes every bos_attachment row matching the bill id, bill type and panel.
        DeleteServiceHelper.delete("bos_attachment", getFilters(billName, billId, attachPanel).toArray(new QFilter[0]));
    }

    /**
     * Same as the single-bill delete, but the bill ids are matched with an "in" filter after
     * conversion to text.
     */
    public static void deleteAttachements(String billName, List<Long> billIds, String attachPanel) {
        DeleteServiceHelper.delete("bos_attachment", getFilters(billName, billIds, attachPanel).toArray(new QFilter[0]));
    }

    /**
     * Reads only the requested fields as plain query rows for one bill and panel, rather than
     * loading full entity objects.
     */
    public static DynamicObjectCollection getAttachements(String billName, long billId, String attachPanel, String selelctField) {
        return QueryServiceHelper.query("bos_attachment", selelctField, getFilters(billName, billId, attachPanel).toArray(new QFilter[0]));
    }

    /**
     * Same query for several bills, whose ids are passed already as text.
     */
    public static DynamicObjectCollection getAttachements(String billName, Set<String> billId, String attachPanel, String selelctField) {
        return QueryServiceHelper.query("bos_attachment", selelctField, getFilters(billName, billId, attachPanel).toArray(new QFilter[0]));
    }

    /**
     * 批量删除附件
     *
     * @param formId       单据标示
     * @param billId       单据id
     * @param fileUidList  附件uid列表
     */
    public static void deleteAttachmentFile(String formId, Object billId, List<Object> fileUidList) {

        // Calls remove once per uid in order; an empty list makes no calls.
        for (Object fileUid : fileUidList) {
            AttachmentServiceHelper.remove(formId, billId, fileUid);
        }

    }

    /**
     * 绑定附件(新建附件)
     *
     * @param formId          单据标示
     * @param attachmentPanel 附件面板标识
     * @param billId          单据id
     * @param uid             附件uid
     * @param fileName        文件名
     * @param size            文件大小
     * @param bindUrl         fileId
     */
    public static void bindAttachmentFileNew(String formId, String attachmentPanel, Object billId, String uid, String fileName, int size, String bindUrl) {

        // Wraps the single file into a one-element list of maps with keys uid, name, url and size,
        // the shape passed to AttachmentServiceHelper.upload.
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("name", fileName);
        map.put("url", bindUrl);
        map.put("size", size);
        data.add(map);
        AttachmentServiceHelper.upload(formId, billId, attachmentPanel, data);
    }

    /**
     * Delegates to AttachmentServiceHelper.getAttachments for the entity, key and panel and
     * returns its list as is.
     */
    public static List<Map<String, Object>> getAttachmentFile(String entityNumber, Object pkId, String attachmentPanel) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityNumber, pkId, attachmentPanel);
        return attachments;
    }


}
