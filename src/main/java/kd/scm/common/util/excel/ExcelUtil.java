/*
 * Turns an export entity into a browser download. The workbook is written to memory and uploaded
 * to the attachment file service under a random folder. The url that comes back is then passed to
 * the form view's download.
 */
package kd.scm.common.util.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

/**
 * excel 工具类
 */
public final class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * 把工作簿存到文件服务器，并在界面上下载
     */
    public static void exportExcel(IFormView view, ExcelDataEntity excelDataEntity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        excelDataEntity.getWorkbook().write(out);
        String fileName = excelDataEntity.getFileName();
        // The random folder keeps two exports with the same file name from landing on the same
        // path.
        String path = "export/" + UUID.randomUUID() + "/" + fileName;
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, new ByteArrayInputStream(out.toByteArray())));
        view.download(url);
    }
}
