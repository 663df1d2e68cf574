/*
 * Exports one entry grid of the current bill to an .xlsx workbook, either as an empty template or
 * filled with the grid's rows, and imports an uploaded workbook back into that grid. Export runs
 * from a toolbar click: setColumn fixes the column keys, then the header, the cell comments and
 * drop-down lists, then the body rows are written in that same column order. Import runs from
 * upload: the file is parsed by DataImportSheetHandler, checked against the same column keys, and
 * each row is converted cell by cell through getVal. A row whose unique key matches an existing
 * entry row updates that row through the model; any other row is staged in a TableValueSetter and
 * created in one batch at the end. Subclasses shape both directions through hook methods such as
 * getEntryKey, getMustInputProMap, addComment, addCellRangeList, addUniqueColumn, isAddNew,
 * isImport and afterImportOneRow, while the maps and caches on the instance carry state between
 * those calls.
 */
package kd.scm.common.datahandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 通用单据引入插件，屏蔽excel读取、填充，显示对话框等细节
 *
 */
public abstract class AbstractBillImportEdit extends AbstractFormPlugin implements UploadListener {

    /**
     * 导入按钮
     */
    protected static final String IMPORTDATA = "importdata";

    /**
     * 导出
     */
    protected static final String EXPORT_DATA = "exportdata";
    /**
     * 导出
     */
    protected static final String EXPORT_TPL = "exporttpl";

    /**
     * Operation key passed to getLoadingTitle by upload to pick the import loading text; it is not
     * a toolbar item handled by itemClick.
     */
    public static final String UPLOAD = "upload";

    /**
     * Sheet contents keyed by row index and then column index, assigned by importData only after
     * the template check passes, so it stays null or keeps the previous file's rows until an
     * import gets that far.
     */
    public Map<Integer, Map<Integer, String>> dataRows;
    /**
     * Entry property name to base entity id for every basedata property that is not an assistant
     * property; rebuilt at the start of each import and read by getVal and updateOrInsertRow, so
     * both need an import in progress.
     */
    protected Map<String, String> bdProMap;
    /**
     * Entry property name to a two-entry map holding the assistant type id under ASSISTANT_TYPE
     * and the base entity id under ASSISTANT_KEY; rebuilt at each import like bdProMap.
     */
    protected Map<String, Map<String, String>> assistantProMap;
    protected static final String ASSISTANT_TYPE = "assistant_type";
    protected static final String ASSISTANT_KEY = "assistant_key";

    /**
     * Both toolbars take the upload listener, but only the advanced entry toolbar gets the item
     * click listener, so the export buttons react only there. Each toolbar is null-checked because
     * a form may lack either one.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolBar = this.getControl("toolbarap");
        if (null != toolBar) {
            toolBar.addUploadListener(this);
        }
        Toolbar advToolBar = this.getControl("advcontoolbarap");
        if (null != advToolBar) {
            advToolBar.addUploadListener(this);
            advToolBar.addItemClickListener(this);
        }
    }

    /**
     * Only the two export keys are handled; the loading mask is shown and hidden around a
     * synchronous export on the same call.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        switch (itemKey) {
            case EXPORT_DATA:
                view.showLoading(new LocaleString(getLoadingTitle(itemKey)));
                exportData();
                view.hideLoading();
                break;
            case EXPORT_TPL:
                view.showLoading(new LocaleString(getLoadingTitle(itemKey)));
                exportTpl();
                view.hideLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Maps an operation key to the localized loading text: the upload key gives the import text,
     * both export keys share one text, and any other key gives an empty string.
     */
    public String getLoadingTitle(String opKey) {
        String loadingTitle = "";
        switch (opKey) {
            case UPLOAD:
                loadingTitle = ResManager.loadKDString("导入中...", "AbstractBillImportEdit_0", "scm-common", new Object[0]);
                break;
            case EXPORT_DATA:
            case EXPORT_TPL:
                loadingTitle = ResManager.loadKDString("导出中...", "AbstractBillImportEdit_1", "scm-common", new Object[0]);
                break;
            default:
                break;
        }
        return loadingTitle;
    }

    protected void exportData() {
        this.export(true);
    }

    protected void exportTpl() {
        this.export(false);
    }

    /**
     * The steps run in a fixed order: setColumn fills the column key list that the header, the
     * cell format and the body all read, and setCellFormat reads cells of the title row, so it
     * must come after the header is set.
     */
    protected void export(boolean includeData) {
        IFormView view = this.getView();
        try {
            // 创建导出excel
            ExcelDataEntity excelDataEntity = new ExcelDataEntity(new XSSFWorkbook());
            excelDataEntity.createSheet();
            // 获取当前单据的信息
            IDataModel model = this.getModel();
            String entityKey = model.getDataEntityType().getName();
            String fileName = "";
            // A data export is named after the bill's display name plus a yyyyMMddHHmmss
            // timestamp; a template is named with the localized template suffix.
            if (includeData) {
                fileName = this.getExportDataTitile();
            } else {
                fileName = this.getExportTplTitle();
            }
            // 设置excel名称
            excelDataEntity.setFileName(fileName + ".xlsx");
            // 设置实体标识
            excelDataEntity.setEntityKey(entityKey);
            // 设置单据体标识
            excelDataEntity.setEntryKey(this.getEntryKey());
            // With this flag on, setExcelHeader appends ${columnKey} to every title, which embeds
            // the field key in the header cell itself.
            excelDataEntity.setAddColumnKeyToHeader(true);

            // 设置要导出的数据,列标识
            this.setColumn(excelDataEntity);
            // 设置title
            this.setExcelHeader(excelDataEntity, model);
            // 设置注释，下拉等其他信息
            this.setCellFormat(excelDataEntity);
            // A template takes setEexclBodyCommand, which is empty here, so it carries only the
            // header row unless a subclass writes description rows.
            if (includeData) {
                this.setEexclBody(excelDataEntity);
            } else {
                this.setEexclBodyCommand(excelDataEntity);
            }
            // 从excel入口导出
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            // Only IOException is caught here; the user sees a generic export failure message and
            // the cause is not logged.
            view.showMessage(ResManager.loadKDString("导出失败。", "AbstractBillImportEdit_2", "scm-common", new Object[0]));
        }
    }

    /**
     * 导出描述行数据
     *
     * @param excelDataEntity
     * @throws IOException
     */
    protected void setEexclBodyCommand(ExcelDataEntity excelDataEntity) throws IOException {

        // 描述行暂时不作支持
    }

    /*
     * 设置单据体需要导出的列
     */
    protected void setColumn(ExcelDataEntity excelDataEntity) {
        // Both export and validateImportData call this, so the template check on import compares
        // the file against exactly the column list an export would produce.
        String entityKey = excelDataEntity.getEntityKey();
        if (null == entityKey) {
            throw new KDBizException(ResManager.loadKDString("entityKey不能为空。", "AbstractBillImportEdit_3", "scm-common", new Object[0]));
        }
        String entryKey = excelDataEntity.getEntryKey();
        if (null == entryKey) {
            throw new KDBizException(ResManager.loadKDString("entryKey不能为空。", "AbstractBillImportEdit_4", "scm-common", new Object[0]));
        }

        // The metadata column keys of the entry are stored first and then pruned in place.
        List<String> columnList = MetaDataUtil.getColumnKey(entityKey, entryKey);
        excelDataEntity.setColumnKeyList(columnList);

        //移除不合法的列字段标识
        this.removeUnValidColumnKey(excelDataEntity);
    }

    //移除不合法的列字段标识
    protected void removeUnValidColumnKey(ExcelDataEntity excelData) {

        // Drops every key that the form's data entity type cannot resolve to a property.
        // Duplicates are removed only when at least one key is dropped: [material, foo, qty, qty]
        // with foo unknown becomes [material, qty], while [material, qty, qty] with no unknown key
        // is kept as it is.
        IDataModel model = this.getModel();
        List<String> needRemoveColumn = new ArrayList<>();
        for (int i = 0; i < excelData.getColumnKeyList().size(); i++) {
            String column = excelData.getColumnKeyList().get(i);
            DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
            if (null == pro) {
                //排除自定义的动态字段，支持动态属性字段导入导出
                needRemoveColumn.add(column);
            }
        }
        // Nothing to drop, so the list keeps its original order and contents.
        if (needRemoveColumn.size() == 0) {
            return;
        }

        List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
        newColumnKeyList.removeAll(needRemoveColumn);
        newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());
        excelData.setColumnKeyList(newColumnKeyList);
    }

    /*
     * 设置title
     */
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {

        // Each title is resolved from the metadata property names, first under the key
        // entryKey.column, then under the bare column, and failing both from the localized
        // undefined text. Only the text after the first dot is kept, so a name such as 物料分录.物料.编码
        // yields 物料, and the undefined text, which starts with a dot, yields just its second part.
        List<String> columnTitleList = new ArrayList<>();
        // 主实体不需要前缀
        Map<String, String> proMap = MetaDataUtil.getProMap(excelDataEntity.getEntityKey(), false);
        // Custom names are merged after the metadata names, so they override them for the same
        // key.
        proMap.putAll(this.getCustomColumnMap());
        List<Integer> mustInputIndexList = new ArrayList<>();
        Map<String, String> mustInputProMap = this.getMustInputProMap();
        // Counts the titles actually added, so it is the header column index that the must-input
        // styling must colour.
        Integer rowCount = 0;
        for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
            String column = excelDataEntity.getColumnKeyList().get(i);
            String proName = proMap.get(excelDataEntity.getEntryKey() + "." + column);

            if (null == proName) {
                proName = proMap.getOrDefault(column, ResManager.loadKDString(".未定义", "AbstractBillImportEdit_5", "scm-common", new Object[0]));
            }
            // getOrDefault returns null only when the map holds a null value for the key, and such
            // a column gets no title and does not advance rowCount.
            if (null != proName) {
                String[] proNames = proName.split("\\.");
                StringBuilder headTitileSb = new StringBuilder();
                if (proNames.length > 1) {
                    headTitileSb.append(proNames[1]);
                } else {
                    headTitileSb.append(proName);
                }

                // 判断是否是必录项
                if (null != mustInputProMap.get(excelDataEntity.getEntryKey() + "." + column)) {
                    headTitileSb.append('*');
                    mustInputIndexList.add(rowCount);
                }
                // 有些导出内容需要包含字段信息
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    headTitileSb.append("${");
                    headTitileSb.append(column);
                    headTitileSb.append('}');
                }

                columnTitleList.add(headTitileSb.toString());
                rowCount++;
            }
        }
        // The title list is in the same order as the column key list, which the body rows and the
        // import column mapping also follow.
        excelDataEntity.setExcelHeader(columnTitleList);

        // 设置列title背景色和文字颜色
        this.setColumnTitleColor(excelDataEntity, mustInputIndexList);
    }

    /*
     * 设置必录项标题的背景色,前景色
     */
    protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
        // One style object is built and shared by all must-input title cells, each styled in row 0
        // of sheet 0 at its column index.
        CellStyle style = this.getCellStyle(excelDataEntity);

        for (Integer integer : mustInputIndexList) {
            int colIndex = integer;
            if (colIndex >= 0) {
                try {
                    excelDataEntity.setStyle(0, 0, colIndex, style, 4000);
                } catch (IOException e) {
                    // A styling failure on one column is only logged, and the remaining columns
                    // are still styled.
                    BizLog.log(e.getMessage());
                }
            }
        }
    }

    /**
     * 获取自定义列名的Map,key entryentity.字段。 value: 列标题，可以带entry，比如，物料分录.物料.编码
     *
     * @return
     */
    public Map<String, String> getCustomColumnMap() {
        // Default is an empty map; a subclass returns titles keyed by entryKey.column or by the
        // bare column, and these take precedence over the metadata names.
        Map<String, String> columnMap = new HashMap<>(2);
        return columnMap;
    }

    /**
     * Builds a new workbook style on each call with a solid yellow fill and a red font, used to
     * mark the required title cells.
     */
    protected CellStyle getCellStyle(ExcelDataEntity excelDataEntity) {
        CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex()); // 填充的背景颜色
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND); // 填充图案
        style.setAlignment(HorizontalAlignment.GENERAL);
        // 设置字体红色
        Font font = excelDataEntity.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    /**
     * 获取必录项的Map,key entryentity.字段。
     *
     * @return
     */
    protected Map<String, String> getMustInputProMap() {
        // Default is an empty map, meaning nothing is required; keys use the entryKey.column form
        // and are checked both for the header asterisk and for the required-value message in
        // getVal.
        return new HashMap<>(1);
    }

    // 设置注释，下拉列表
    protected void setCellFormat(ExcelDataEntity excelDataEntity) {
        // For each column, adds any comment from addComment to its title cell and any value list
        // from addCellRangeList as a drop-down over the data rows. Both maps are keyed by the bare
        // column key, despite the entryKey.column form in the addComment docs.
        XSSFWorkbook wb = (XSSFWorkbook) excelDataEntity.getWorkbook();
        XSSFSheet sheet = wb.getSheet("Sheet0");

        // 设置注释
        Map<String, String> commentMap = new HashMap<>(4);
        this.addComment(commentMap);

        // 设置下拉列表
        Map<String, List<String>> cellRangeListMap = new HashMap<>(4);
        this.addCellRangeList(cellRangeListMap);
        int titleIndex = this.getTitleIndex();
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        for (int i = 0; i < columnKeyList.size(); i++) {
            String columnKey = columnKeyList.get(i);
            String commentStr = commentMap.get(columnKey);
            if (null != commentStr) {
                XSSFClientAnchor anChor = null;
                // Longer comments get a larger box: the anchor spans columns 1 to 5 and rows 1 to
                // 6 above 100 characters, columns 2 to 5 and rows 2 to 6 above 50, and columns 3
                // to 5 and rows 3 to 6 otherwise, so a 120-character comment gets a four-column by
                // five-row box.
                if (commentStr.length() > 100) {
                    anChor = new XSSFClientAnchor(0, 0, 0, 0, 1, 1, 5, 6);
                } else if (commentStr.length() > 50) {
                    anChor = new XSSFClientAnchor(0, 0, 0, 0, 2, 2, 5, 6);
                } else {
                    anChor = new XSSFClientAnchor(0, 0, 0, 0, 3, 3, 5, 6);
                }

                XSSFDrawing draw = sheet.createDrawingPatriarch();
                XSSFComment comment = draw.createCellComment(anChor);
                comment.setString(new XSSFRichTextString(commentStr));
                // The comment goes on the title row given by getTitleIndex, at the same index i
                // that the column has in the key list and in the header.
                sheet.getRow(titleIndex).getCell(i).setCellComment(comment);
            }

            List<String> cellRangeList = cellRangeListMap.get(columnKey);
            if (null != cellRangeList && cellRangeList.size() > 0) {
                // The drop-down covers rows 1 to 65535 of the column, which is every row below a
                // header in row 0.
                CellRangeAddressList regions = new CellRangeAddressList(1, 65535, i, i);
                DataValidationHelper helper = sheet.getDataValidationHelper();
                DataValidationConstraint constraint = helper.createExplicitListConstraint(cellRangeList.toArray(new String[0]));

                XSSFDataValidation validation = (XSSFDataValidation) helper.createValidation(constraint, regions);
                sheet.addValidationData(validation);
            }
        }
    }

    /**
     * 获取标题的索引，为了方便获取下拉和批注
     *
     * @return
     */
    public int getTitleIndex() {
        // The title is taken to be the row just before the first imported row: a start index of 1
        // gives 0, a start index of 3 gives 2, and a start index of 0 is clamped to 0.
        int startImportIndex = this.getStratImportIndex();
        return (startImportIndex > 0) ? startImportIndex - 1 : 0;
    }

    /**
     * 配置单据Map。
     * key:EntryKey.列
     * value:内容，格式如下：
     * 供应方输入难度 -无接口：1简单；2一般；3重要；4关键<br>
     * 允许邮件联系供应商 -邮件系统必须参数中是输入了有效SMPT地址、SMPTP用户、SMPT密码
     *
     * @param commentMap
     */
    protected void addComment(Map<String, String> commentMap) {

    }

    /**
     * 将下拉列表添加到集合中
     */
    protected void addCellRangeList(Map<String, List<String>> cellRangeListMap) {

    }

    /**
     * Falls back to the bare localized template word when the metadata lookup finds no entity
     * type.
     */
    protected String getExportTplTitle() {
        String entityKey = getModel().getDataEntityType().getName();
        String fileName = ResManager.loadKDString("模板", "AbstractBillImportEdit_6", "scm-common", new Object[0]);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
        // The display name is used only when the metadata lookup found the entity type.
        if (entityKey != null && null != type) {
            fileName = String.format(ResManager.loadKDString("%1$s模板", "AbstractBillImportEdit_7", "scm-common", new Object[0]), type.getDisplayName().toString());
        }
        return fileName;
    }

    /**
     * When no entity type is found the name stays empty, and export then names the file just
     * .xlsx.
     */
    protected String getExportDataTitile() {
        String entityKey = getModel().getDataEntityType().getName();
        String fileName = "";
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
        if (entityKey != null && null != type) {
            fileName = type.getDisplayName().toString() + DateUtil.date2str(new Date(), "yyyyMMddHHmmss");
        }
        return fileName;
    }

    /*
     * 导出单据体的值
     */
    protected void setEexclBody(ExcelDataEntity excelDataEntity) throws IOException {
        // Entry row i goes to sheet row i + 1 because row 0 holds the header, and each row is
        // created before setRowValue fills it.
        int rowCount = this.getModel().getEntryRowCount(this.getEntryKey());
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        for (int i = 0; i < rowCount; i++) {
            List<Object> rowData = this.getRowDataByIndex(columnKeyList, i);
            excelDataEntity.createRow(0, i + 1);
            this.setRowValue(excelDataEntity, 0, i + 1, rowData);
        }
    }

    /**
     * Writes one cell per value, in list order, into a row that must already exist. Strings and
     * any type not listed below are written as text with the @ format so Excel keeps them as
     * typed; Double, BigDecimal, Calendar, Date and Boolean are written as native cell values,
     * with BigDecimal turned into a double. A new style and data format object are created on
     * every call, which means one style per exported row.
     */
    public boolean setRowValue(ExcelDataEntity excelDataEntity, int sheetIx, int rowIndex, List<Object> rowData) throws IOException {

        Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(sheetIx);
        CellStyle cellStyle = excelDataEntity.getWorkbook().createCellStyle();
        DataFormat dataFormat = excelDataEntity.getWorkbook().createDataFormat();
        cellStyle.setDataFormat(dataFormat.getFormat("@"));
        Row row = sheet.getRow(rowIndex);
        for (int i = 0; i < rowData.size(); i++) {
            Object data = rowData.get(i);

            if (data instanceof String) {
                row.createCell(i).setCellValue(String.valueOf(data));
                row.getCell(i).setCellStyle(cellStyle);
            } else if (data instanceof Double) {
                row.createCell(i).setCellValue((Double) data);
            } else if (data instanceof BigDecimal) {
                row.createCell(i).setCellValue(((BigDecimal) data).doubleValue());
            } else if (data instanceof Calendar) {
                row.createCell(i).setCellValue((Calendar) data);
            } else if (data instanceof Date) {
                row.createCell(i).setCellValue((Date) data);
            } else if (data instanceof Boolean) {
                row.createCell(i).setCellValue(((Boolean) data).booleanValue());
            } else {
                row.createCell(i).setCellValue(String.valueOf(data));
                row.getCell(i).setCellStyle(cellStyle);
            }
        }
        return true;
    }

    /**
     * Returns one value per column key in key order, so the values line up with the header cells.
     */
    public List<Object> getRowDataByIndex(List<String> columnKeyList, int i) {
        List<Object> rowData = new ArrayList<>(columnKeyList.size());
        DynamicObject col = this.getModel().getEntryRowEntity(this.getEntryKey(), i);
        for (String column : columnKeyList) {
            Object val = this.getRowVal(col, column, i);

            rowData.add(val);

        }
        return rowData;
    }

    /**
     * Turns one entry field into the text or number written to the sheet. Null becomes blank; a
     * BigDecimal of zero becomes blank, and any other BigDecimal is rounded half-up to getScale
     * digits, so 12.345 with scale 2 gives 12.35. Booleans become the same localized yes or no
     * words that getVal accepts on import, and dates use the property's own format for date-time
     * fields or yyyy-MM-dd otherwise.
     */
    public Object getRowVal(DynamicObject col, String column, int i) {
        Object val = "";
        Object columnVal = col.get(column);
        if (columnVal == null) {
            val = "";
        } else if (columnVal instanceof DynamicObject) {
            // Basedata exports the number property that import matches on, so an exported data
            // file re-imports as it is.
            val = ((DynamicObject) columnVal).get(this.getBdPro(column));
        } else if (columnVal instanceof BigDecimal) {
            if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
                val = "";
            } else {
                val = ((BigDecimal) columnVal).setScale(this.getScale(col, column, i), RoundingMode.HALF_UP);
            }
        } else if (columnVal instanceof Boolean) {
            if ((Boolean) columnVal) {
                val = ResManager.loadKDString("是", "AbstractBillImportEdit_8", "scm-common", new Object[0]);
            } else {
                val = ResManager.loadKDString("否", "AbstractBillImportEdit_9", "scm-common", new Object[0]);
            }
        } else if (columnVal instanceof Date) {
            IDataEntityProperty pro = this.findPro(column);
            if (pro instanceof DateTimeProp) {
                val = ((DateTimeProp) pro).getDateFormat().format(columnVal);
            } else {
                val = DateUtil.date2str((Date) columnVal, "yyyy-MM-dd");
            }
        } else {
            val = columnVal;
        }
        return val;
    }

    /**
     * 缓存精度
     */
    public Map<String, Integer> proScaleMap = new HashMap<>(8);

    /**
     * Prices take the currency's priceprecision, amounts take its amtprecision, and anything else,
     * or a missing currency, takes 6. The row argument goes only to getCurrency, which reads the
     * bill head, and col is not read.
     */
    public int getScale(DynamicObject col, String column, int rowIndex) {
        Integer cacheScale = proScaleMap.get(column);
        if (null != cacheScale) {
            return cacheScale;
        }

        int scale = 6;
        IDataEntityProperty pro = findPro(column);
        if (pro instanceof PriceProp) {
            DynamicObject currency = getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("priceprecision");
            }
        } else if (pro instanceof AmountProp) {
            DynamicObject currency = this.getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("amtprecision");
            }
        }
        proScaleMap.put(column, scale);
        return scale;
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded file is imported, and a null URL ends the upload quietly.
        String url = (String) evt.getUrls()[0];
        if (null == url) {
            return;
        }
        // The whole file is downloaded into memory through the attachment file service before
        // parsing.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        fileService.download(url, outStream, "httpclient");

        ByteArrayInputStream input = new ByteArrayInputStream(outStream.toByteArray());
        ExcelReader reader = new ExcelReader();
        DataImportSheetHandler handler = new DataImportSheetHandler();
        IFormView view = this.getView();
        try {
            // A read failure is only logged, and importData still runs, so the template check
            // inside it decides what the user is told about a file that could not be parsed.
            reader.read(input, handler);
        } catch (Exception e) {
            BizLog.log(String.format(ResManager.loadKDString("读取文件失败：%1$s", "AbstractBillImportEdit_10", "scm-common", new Object[0]), e.getMessage()));
        }
        // Any exception during import is logged and shown raw to the user, and the finally block
        // always clears the loading mask.
        try {
            view.showLoading(new LocaleString(this.getLoadingTitle(UPLOAD)));
            this.importData(handler);
        } catch (Exception e) {
            BizLog.log(String.format("import error：%1$s", e.getMessage()));
            view.showMessage("import fail：" + e.getMessage());
        } finally {
            view.hideLoading();
        }
    }

    /**
     * 导入前处理
     */
    protected void beforeImport() {

    }

    /**
     * 批量加载前，添加新的分录
     *
     * @param ts
     * @param successCount
     */
    public void beforeBatchCreateNewEntry(TableValueSetter ts, int successCount) {

    }

    /**
     * 引入处理完成动作 如解锁
     */
    protected void afterImport() {

    }

    /*
     * 解析导出的数据及导入数据
     */
    private void importData(DataImportSheetHandler handler) {
        // The start row and unique key columns are given to the handler before validation and
        // before any row is read through it.
        int startImportRowIndex = getStratImportIndex();
        handler.setStartImportRowIndex(startImportRowIndex);
        // 唯一键列名，根据该列的值判断是否需要新增或覆盖数据
        List<String> uniqueColumnList = this.getUniqueColumnList();
        handler.setUniqueColumnList(uniqueColumnList);

        // 校验数据模板
        if (!this.validateImportData(handler)) {
            return;
        }
        // Rows are kept on the instance only after the template has been accepted, and
        // beforeImport then runs once before any row is processed.
        this.dataRows = handler.getRows();
        this.beforeImport();
        StringBuilder msgSb = new StringBuilder();
        // The cast is needed for batchCreateNewEntryRow, which creates all staged new rows in one
        // call at the end.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter ts = new TableValueSetter();
        DynamicObject obj = this.getModel().getDataEntity();
        DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
        IDataEntityType objType = cols.getDynamicObjectType();
        // 查询可以赋值的基础资料字段，转换值时用到
        bdProMap = this.getDynamicBdProperties(objType);
        assistantProMap = this.getAssistantProperties(objType);
        Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>(8);
        Map<String, Integer> columnIndexMap = new HashMap<>(8);
        // Builds the unique-key to row-index map of the rows already in the grid, which decides
        // whether an imported row updates or inserts.
        this.groupEntryData(uniqueColumnColMap, columnIndexMap);
        EntryGrid entry = this.getControl(this.getEntryKey());
        // 新行索引
        int rowIndex = 0;
        int updateCount = 0;
        int successCount = 0;
        int failCount = 0;
        int titleIndex = this.getTitleIndex();
        // The column count is taken from the title row, so cells past the last title in a data row
        // are never read.
        int columSize = dataRows.get(titleIndex).size();
        // 提取关键属性的索引值
        Map<String, Object> highLevelProIndexMap = this.getHighLevelProIndexMap(handler, columSize);
        Set<String> importUniqueValSet = new HashSet<>(8);

        //loop for each row
        for (Entry<Integer, Map<Integer, String>> row : dataRows.entrySet()) {
            int i = row.getKey().intValue();
            // Skips rows before the start index, which include the title row, and any row that is
            // missing or has no cells.
            if (i < startImportRowIndex || null == row.getValue() || row.getValue().size() == 0) {
                continue;
            }
            boolean isSuccess = true;
            boolean isUpdate = false;
            Integer updateRowIndex = null;
            String uniqueColumnVal = handler.getColumnVal(i);
            // A second row with the same key aborts the whole import: every read row except one is
            // reported as failed, so 11 rows read give 10 failures, and rowIndex is reset so the
            // batch creation at the end is skipped.
            if (this.isRepeat(importUniqueValSet, uniqueColumnVal, i)) {
                failCount = dataRows.size() - 1;
                successCount = 0;
                updateCount = 0;
                rowIndex = 0;
                msgSb.append(ResManager.loadKDString("存在重复的行数据，请修改后再操作，重复字段列：", "AbstractBillImportEdit_11", "scm-common", new Object[0])).append(uniqueColumnList.toString());
                msgSb.append('\n');
                break;
            }
            // A key match marks the row as an update and selects the matched grid row.
            updateRowIndex = this.getUpdateRowIndex(columnIndexMap, uniqueColumnVal, i);
            if (null != updateRowIndex) {
                isUpdate = true;
                // 选中已经存在的行
                entry.selectRows(updateRowIndex, true);
            } else if (!isAddNew()) {
                failCount++;
                msgSb.append(String.format(ResManager.loadKDString("第%1$s行未匹配到现有的分录数据，无法引入。", "AbstractBillImportEdit_12", "scm-common", new Object[0]), i + 1));
                msgSb.append('\n');
                continue;
            }
            // The key property values of this row are converted once here, before the cells are
            // walked, so every cell's validation sees them.
            Map<String, Object> highLevelProValMap = this.getHighLevelProValMap(dataRows, highLevelProIndexMap, i);
            Map<String, Object> importDataMap = new LinkedHashMap<>(16);
            // loop for each column
            for (int j = 0; j < columSize; j++) {
                // Columns with an empty key in the header are skipped.
                String columnKey = handler.getColumnName(j);
                if (columnKey.length() == 0) {
                    continue;
                }
                Object valObj = row.getValue().get(j);
                // A missing cell is treated as an empty string, which getVal turns into null or a
                // zero id.
                String rowVal = String.valueOf(null == valObj ? "" : valObj);

                StringBuilder rowDetailMsg = new StringBuilder();

                Object setVal = this.getVal(columnKey, i, rowVal, rowDetailMsg);
                // When a subclass validates the value against the key properties, this overrides
                // any conversion message for the cell; a cell that failed earlier in the row still
                // fails the row.
                if (!this.validateDataByHighLevlePro(highLevelProValMap, setVal, columnKey) && rowDetailMsg.length() > 0) {
                    msgSb.append(String.format(ResManager.loadKDString("第%1$s行%2$s", "AbstractBillImportEdit_13", "scm-common", new Object[0]), i + 1, rowDetailMsg));
                    isSuccess = false;
                }
                // A null value is not put in the map, so an update keeps the field's current value
                // and an insert leaves the field at its default.
                if (null == setVal) {
                    continue;
                }
                // After a row has failed, the remaining cells are still converted, so their
                // messages still reach the report, but their values are no longer stored.
                if (!isSuccess) {
                    continue;
                }
                importDataMap.put(columnKey, setVal);
            }

            StringBuilder rowMsg = new StringBuilder();
            // The subclass check sees the full converted row and can reject it with its own
            // message.
            if (isSuccess && !this.isImport(isUpdate, updateRowIndex, rowMsg, importDataMap)) {
                msgSb.append(String.format(ResManager.loadKDString("第%1$s行%2$s", "AbstractBillImportEdit_13", "scm-common", new Object[0]), i + 1, rowMsg));
                isSuccess = false;
            }

            if (isSuccess) {
                successCount++;
                // 判断列添加还是批量更新
                this.updateOrInsertRow(importDataMap, ts, (null == updateRowIndex) ? 0 : updateRowIndex.intValue(), rowIndex, isUpdate);
            } else {
                failCount++;
            }
            // successCount includes updates; showMessage subtracts updateCount to get the number
            // of new rows.
            if (isSuccess && !isUpdate) {
                rowIndex++;
            } else if (isSuccess && isUpdate) {
                updateCount++;
            }
        }
        // Runs whether or not any new rows were staged, so a subclass may still add rows to the
        // setter here.
        this.beforeBatchCreateNewEntry(ts, successCount);
        // Batch creation happens only when at least one new row was staged.
        if (rowIndex > 0) {
            try {
                model.batchCreateNewEntryRow(this.getEntryKey(), ts);
            } catch (Exception e) {
                msgSb.append(String.format(ResManager.loadKDString("导入的数据格式有误。message:%s", "AbstractBillImportEdit_14", "scm-common", new Object[0]),
                        e.getMessage()));
                msgSb.append('\n');
                successCount = 0;
                // 全部失败
                failCount = ts.getCount();
            }
        }

        this.showMessage(msgSb, updateCount, successCount, failCount);

        // afterImport runs even when rows failed; only a rejected template or an exception skips
        // it.
        this.afterImport();
    }

    /**
     * Updates write each value straight into the model at the matched row; inserts only stage
     * values in the setter at rowIndex. Keys that the data entity type cannot resolve are skipped.
     */
    public void updateOrInsertRow(Map<String, Object> importDataMap, TableValueSetter ts, int updateRowIndex, int rowIndex, boolean isUpdate) {
        IDataModel model = this.getModel();
        for (Entry<String, Object> importDataMapEntry : importDataMap.entrySet()) {
            IDataEntityProperty pro = this.findPro(importDataMapEntry.getKey());
            if (null == pro) {
                continue;
            }
            if (isUpdate) {
                String valStr = String.valueOf(importDataMapEntry.getValue());
                //是基础资料字段且基础资料字段值为'0',设置对应字段为null
                if ((bdProMap.get(importDataMapEntry.getKey()) != null || assistantProMap.get(importDataMapEntry.getKey()) != null)
                        && Long.valueOf(valStr).longValue() == 0L) {
                    model.setValue(importDataMapEntry.getKey(), null, updateRowIndex);
                } else {
                    model.setValue(importDataMapEntry.getKey(), importDataMapEntry.getValue(), updateRowIndex);
                }
            } else {
                ts.set(importDataMapEntry.getKey(), importDataMapEntry.getValue(), rowIndex);
            }
        }
        // Both after-row hooks get the model row index for an update and the setter index for an
        // insert.
        if (isUpdate) {
            this.afterImportOneRow(ts, updateRowIndex, isUpdate);
            this.afterImportOneRow(importDataMap, ts, updateRowIndex, isUpdate);
        } else {
            this.afterImportOneRow(ts, rowIndex, isUpdate);
            this.afterImportOneRow(importDataMap, ts, rowIndex, isUpdate);
        }
    }

    /**
     * Set.add returns false when the value is already there, and a key that reads as the text null
     * never counts as a duplicate.
     */
    public boolean isRepeat(Set<String> importUniqueValSet, String uniqueColumnVal,
                            int index) {
        if (!importUniqueValSet.add(uniqueColumnVal) && !Objects.equals("null", uniqueColumnVal)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up by the key string alone; the row index argument is not used in this default.
     */
    public Integer getUpdateRowIndex(Map<String, Integer> columnIndexMap, String uniqueColumnVal, int index) {
        return columnIndexMap.get(uniqueColumnVal);

    }

    /**
     * 导入的开始行，默认为第二行，即下标为1
     *
     * @return
     */
    public int getStratImportIndex() {
        // Row 0 is the title row by default, so data starts at index 1; getTitleIndex derives the
        // title row from this value.
        return 1;
    }

    /**
     * 用于外部规则的校验
     *
     * @param isUpdate      是否是更新行
     * @param updateRowIndex
     * @param rowMsg
     * @param importDataMap
     * @return
     */
    protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg, Map<String, Object> importDataMap) {
        // Default accepts every row; a subclass returns false and writes the reason into rowMsg to
        // reject one.
        return true;
    }

    /*
     * 校验导入的模板是否正确
     */
    protected boolean validateImportData(DataImportSheetHandler handler) {
        IFormView view = this.getView();
        // 校验模板
        if (!handler.isTemplate()) {
            view.showMessage(ResManager.loadKDString("模板不对，请检查模板是否正确。", "AbstractBillImportEdit_15", "scm-common", new Object[0]));
            return false;
        }

        List<String> importColumnKeyList = handler.getImportColumnKeyList();
        // A throwaway entity with no workbook is enough here because only setColumn is reused.
        ExcelDataEntity excelDataEntity = new ExcelDataEntity();
        IDataModel model = this.getModel();
        String entityKey = model.getDataEntityType().getName();
        excelDataEntity.setEntityKey(entityKey);
        excelDataEntity.setEntryKey(this.getEntryKey());
        this.setColumn(excelDataEntity);

        List<String> realExportList = excelDataEntity.getColumnKeyList();
        // Order is ignored, but the count must match: a file with columns [qty, material] passes
        // against [material, qty], while one that also has an extra column fails.
        if (importColumnKeyList.size() != realExportList.size() || !importColumnKeyList.containsAll(realExportList)) {
            view.showMessage(ResManager.loadKDString("模板不对，请检查模板是否正确。", "AbstractBillImportEdit_15", "scm-common", new Object[0]));
            return false;
        }

        int importRowCount = handler.getRows().size();
        // With the default start index of 1, a file holding only its title row reads as 1 row and
        // is rejected as empty.
        if (importRowCount <= handler.getStartImportRowIndex()) {
            view.showMessage(ResManager.loadKDString("导入数据为空，请确认导入文件是否正确。", "AbstractBillImportEdit_16", "scm-common", new Object[0]));
            return false;
        }
        if (this.isAddNew()) {
            // 允许新增分录，不需要校验行数
            return true;
        }
        // 导入的行数和已存的不一致
        int rowCount = this.getModel().getEntryRowCount(this.getEntryKey());
        // For example, 5 existing rows with 7 rows read and a start index of 1 gives 6 data rows,
        // which is rejected.
        if (rowCount != importRowCount - handler.getStartImportRowIndex()) {
            StringBuilder msgSb = new StringBuilder();
            msgSb.append(String.format(ResManager.loadKDString("不允许导入新增分录，只允许导入%1$s条数据。", "AbstractBillImportEdit_17", "scm-common", new Object[0]), rowCount));
            view.showMessage(msgSb.toString());
            return false;
        }
        return true;
    }

    /**
     * 是否允许导入新增的分录
     *
     * @return
     */
    protected boolean isAddNew() {

        // Default allows unmatched rows to be added as new entry rows; returning false also turns
        // on the row count check in validateImportData.
        return true;
    }

    /**
     * 获取需要查询的新分录的值
     *
     * @return
     */
    protected Set<String> getHighLevelProSet() {
        // Default is empty, which makes the key property lookup skip the column scan entirely.
        Set<String> highLevelProSet = new HashSet<>();
        return highLevelProSet;
    }

    // 获取需要查询的值在excel行终的位置
    protected Map<String, Object> getHighLevelProIndexMap(DataImportSheetHandler handler, int columSize) {
        Map<String, Object> highLevelProIndexMap = new HashMap<>(4);
        Set<String> highLevelProSet = this.getHighLevelProSet();
        if (highLevelProSet.size() == 0) {
            return highLevelProIndexMap;
        }
        for (int i = 0; i < columSize; i++) {
            String columnKey = handler.getColumnName(i);
            if (highLevelProSet.contains(columnKey)) {
                highLevelProIndexMap.put(columnKey, i);
            }
        }
        return highLevelProIndexMap;
    }

    /**
     * Converted key property values per sheet row, kept on the instance and never cleared, so it
     * accumulates across imports.
     */
    public Map<Integer, Map<String, Object>> highLevelProMap = new HashMap<>(8);

    // 返回需要查询的值的Map
    protected Map<String, Object> getHighLevelProValMap(Map<Integer, Map<Integer, String>> rows, Map<String, Object> highLevelProIndexMap, int rowIndex) {
        Map<String, Object> highLevelProValMap = new HashMap<>(4);
        Map<Integer, String> data = rows.get(rowIndex);
        if (null == data) {
            return highLevelProValMap;
        }
        for (Entry<String, Object> highLevelProIndexMapEntry : highLevelProIndexMap.entrySet()) {
            int proIndex = Integer.parseInt(highLevelProIndexMapEntry.getValue().toString());
            String rowVal = String.valueOf(data.get(proIndex));
            StringBuilder rowMsg = new StringBuilder();
            Object proVal = this.getVal(highLevelProIndexMapEntry.getKey(), rowIndex, rowVal, rowMsg);
            highLevelProValMap.put(highLevelProIndexMapEntry.getKey(), proVal);
        }
        highLevelProMap.put(rowIndex, highLevelProValMap);
        return highLevelProValMap;
    }

    /**
     * 根据需要查询的值，获取关系数据
     *
     * @param highLevelProValMap
     * @param setVal
     * @param pro
     * @return
     */
    protected boolean validateDataByHighLevlePro(Map<String, Object> highLevelProValMap, Object setVal, String pro) {

        return false;
    }

    /**
     * 分别通过TableValueSetter和modle，可以单独处理关联的字段
     *
     * @param ts
     * @param rowIndex
     */
    protected void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {

    }

    /**
     * 分别通过TableValueSetter和modle，可以单独处理关联的字段
     *
     * @param ts
     * @param rowIndex
     */
    protected void afterImportOneRow(Map<String, Object> importDataMap, TableValueSetter ts, int rowIndex, boolean isUpdate) {

    }

    /*
     * 提示导入结果
     */
    private void showMessage(StringBuilder msgSb, int updateCount, int successCount, int failCount) {
        IFormView view = this.getView();
        StringBuilder titileSb = new StringBuilder();
        titileSb.append(String.format(ResManager.loadKDString("引入新增成功%1$s条，更新成功%2$s条，失败%3$s条。", "AbstractBillImportEdit_18", "scm-common", new Object[0]),
                (successCount == 0) ? successCount : successCount - updateCount, updateCount, failCount));
        if (msgSb.length() > 0) {
            view.showMessage(titileSb.toString(), msgSb.toString(), MessageTypes.Default);
        } else {
            view.showMessage(titileSb.toString());
        }
    }

    /**
     * Converts one cell text to the value stored in the entry and appends any problem to msg.
     * Basedata and assistant cells become ids looked up by code, booleans come from the localized
     * yes or no words, decimals are parsed and prices are checked, and dates are parsed strictly.
     * Any other property type keeps the text as it is.
     */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        boolean isBd = false;
        Object returnVal = val;
        IDataEntityProperty pro = this.findPro(column);
        if (pro instanceof BasedataProp) {
            isBd = true;
            if (pro instanceof AssistantProp) {
                Map<String, String> assistantMap = this.assistantProMap.get(column);
                // An assistant column without metadata returns null with no message, so the cell
                // is silently skipped.
                if (null == assistantMap) {
                    return null;
                }
                if (StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    String assistantType = assistantMap.get(ASSISTANT_TYPE);
                    String assistantKey = assistantMap.get(ASSISTANT_KEY);
                    // The assistant type id is stored as a string in the map and must parse as a
                    // long.
                    returnVal = this.getAssistantBdVal(column, assistantKey, Long.parseLong(assistantType), val);
                }
            } else {
                String bdKey = bdProMap.get(column);
                // A basedata column missing from bdProMap, such as one from another entity, is
                // skipped the same way.
                if (null == bdKey) {
                    return null;
                }
                if (StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    returnVal = this.getBdVal(column, bdKey, val);
                }
            }
            // The lookups return 0 when no record matches the code, which is reported as a missing
            // basedata value.
            if ("0".equals(String.valueOf(returnVal))) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为'%2$s'的基础资料", "AbstractBillImportEdit_19", "scm-common", new Object[0]),
                        pro.getDisplayName(), val));
                msg.append('\n');
            }
        } else if (pro instanceof BooleanProp) {
            // Only the exact localized yes or no words are accepted; any other text leaves the
            // original string as the value and adds a message.
            if (ResManager.loadKDString("是", "AbstractBillImportEdit_8", "scm-common", new Object[0]).equals(String.valueOf(val))) {
                returnVal = Boolean.TRUE;
            } else if (ResManager.loadKDString("否", "AbstractBillImportEdit_9", "scm-common", new Object[0]).equals(String.valueOf(val))) {
                returnVal = Boolean.FALSE;
            } else {
                msg.append(
                        String.format(ResManager.loadKDString("属性“%1$s”是布尔类型，只能输入是或者否", "AbstractBillImportEdit_20", "scm-common", new Object[0]), pro.getDisplayName()));
                msg.append('\n');
            }
        } else if (pro instanceof DecimalProp) {
            // A blank cell is read as 0, so an empty decimal cell imports as zero rather than
            // null.
            String decimalValStr = (val != null && String.valueOf(val).trim().length() > 0) ? String.valueOf(val) : "0";
            try {
                BigDecimal decimalVal = new BigDecimal(decimalValStr);
                if (pro instanceof PriceProp) {
                    if (decimalVal.compareTo(BigDecimal.ZERO) < 0) {
                        msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能为负数", "AbstractBillImportEdit_21", "scm-common", new Object[0]), pro.getDisplayName()));
                        msg.append('\n');
                    } else {
                        // The scale comes from the shared per-column cache, so the check uses the
                        // first scale resolved for this column.
                        int priceprecision = this.getScale(null, column, index);
                        String[] split = decimalValStr.split("\\.");
                        if (split.length == 2) {
                            BigDecimal decimal = new BigDecimal(split[1]);
                            // Only the digits after the point are counted, and an all-zero
                            // fraction passes: with precision 2, 12.345 is rejected, 12.3400 is
                            // rejected because 3400 is not zero, and 12.00 passes.
                            if (decimal.compareTo(BigDecimal.ZERO) > 0 && split[1].length() > priceprecision) {
                                msg.append(
                                        String.format(ResManager.loadKDString("属性“%1$s”不能超过%2$s位小数", "AbstractBillImportEdit_22", "scm-common", new Object[0]),
                                        pro.getDisplayName(), priceprecision));
                                msg.append('\n');
                            }
                        }
                    }
                } else if (pro instanceof AmountProp) {
                    // 金额暂时不处理

                }
                // The parsed value is kept even when a price message was added, and the row is
                // then failed by importData.
                returnVal = decimalVal;
            } catch (NumberFormatException e) {
                msg.append(
                        String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式", "AbstractBillImportEdit_23", "scm-common", new Object[0]), pro.getDisplayName()));
                msg.append('\n');
            }
        } else if (pro instanceof DateProp) {
            if (val != null && String.valueOf(val).trim().length() > 0) {
                String str = String.valueOf(val).trim();
                // 支持1990.01.01 1990|01|01 格式
                String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // Strict parsing rejects out-of-range dates such as 1990-02-30 instead of rolling
                // them over.
                df.setLenient(false);
                try {
                    returnVal = df.parse(newStr);
                } catch (ParseException e) {
                    msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd", "AbstractBillImportEdit_24", "scm-common", new Object[0]),
                            pro.getDisplayName()));
                    msg.append('\n');
                    returnVal = null;
                }
            } else {
                returnVal = null;
            }
        } else if (pro instanceof DateTimeProp) {
            if (val != null && String.valueOf(val).trim().length() > 0) {
                String str = String.valueOf(val).trim();
                // 支持1990.01.01 1990|01|01 格式
                String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
                // A date-time cell must carry the time part; a date-only value fails this pattern.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                df.setLenient(false);
                try {
                    returnVal = df.parse(newStr);
                } catch (ParseException e) {
                    msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss", "AbstractBillImportEdit_25", "scm-common", new Object[0]),
                            pro.getDisplayName()));
                    msg.append('\n');
                    returnVal = null;
                }
            } else {
                returnVal = null;
            }
        }
        // A null value for a required field adds the required message, but only when the cell has
        // no other message yet. A null basedata value in any other case becomes 0, which an update
        // later turns into a cleared field.
        if (null == returnVal) {
            StringBuilder configKeySb = new StringBuilder();
            configKeySb.append(this.getEntryKey()).append('.').append(column);
            Map<String, String> mustInputProMap = this.getMustInputProMap();
            if (null != mustInputProMap.get(configKeySb.toString()) && msg.length() == 0) {
                IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(column);
                if (null != prop) {
                    msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空", "AbstractBillImportEdit_26", "scm-common", new Object[0]), pro.getDisplayName()))
                    .append('\n');
                }
            } else if (isBd) {
                returnVal = Long.valueOf(0);
            }

        }

        return returnVal;
    }

    /*
     * 获取对应基础资料属性的ID
     */
    protected Object getBdVal(String column, String bdKey, Object val) {
        // Cache key is import_, then the base entity id, the column and the cell value, each
        // joined by an underscore, in the shared pbd cache.
        StringBuilder cacheKeySb = new StringBuilder();
        cacheKeySb.append("import_");
        cacheKeySb.append(bdKey);
        cacheKeySb.append('_');
        cacheKeySb.append(column);
        cacheKeySb.append('_');
        cacheKeySb.append(val);
        Object bdVal = getBdCache().get(cacheKeySb.toString(), Object.class);
        if (null != bdVal) {
            return bdVal;
        }
        // The cache is checked before the blank test, so a blank value returns null only when
        // nothing is cached under its key.
        if (null == val || String.valueOf(val).trim().length() == 0) {
            return null;
        }
        String bdPro = getBdPro(column);
        QFilter bdFilter = new QFilter(bdPro, "=", val);
        // Matches the cell text against the basedata's number property and reads only the id.
        DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id", bdFilter.toArray());
        if (null == bdObj) {
            // A missing record yields 0 and is not cached, so each later row with the same unknown
            // code queries again.
            bdVal = Long.valueOf(0);
        } else {
            bdVal = bdObj.get("id");
            // Only found ids are cached, stored as strings and expiring after
            // getBdCacheExpireSeconds.
            getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), getBdCacheExpireSeconds());
        }
        return bdVal;
    }

    /**
     * Works like getBdVal, with the assistant type id added both to the cache key and as a filter
     * on the group field, so equal codes under different types resolve separately.
     */
    protected Object getAssistantBdVal(String column, String bdKey, long assistantType, Object val) {
        StringBuilder cacheKeySb = new StringBuilder();
        cacheKeySb.append("import_");
        cacheKeySb.append(bdKey);
        cacheKeySb.append('_');
        cacheKeySb.append(assistantType);
        cacheKeySb.append('_');
        cacheKeySb.append(column);
        cacheKeySb.append('_');
        cacheKeySb.append(val);
        Object bdVal = getBdCache().get(cacheKeySb.toString(), Object.class);
        if (null != bdVal) {
            return bdVal;
        }
        if (null == val || String.valueOf(val).trim().length() == 0) {
            return null;
        }
        String bdPro = getBdPro(column);
        QFilter assistantFilter = new QFilter(bdPro, "=", val);
        assistantFilter.and("group", "=", assistantType);
        DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[]{assistantFilter});
        if (null == bdObj) {
            bdVal = Long.valueOf(0);
        } else {
            bdVal = bdObj.get("id");
            getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), getBdCacheExpireSeconds());
        }
        return bdVal;
    }

    /**
     * 基础资料缓存过期时间
     *
     * @return
     */
    protected int getBdCacheExpireSeconds() {

        // Cached basedata ids expire after 1800 seconds, which is 30 minutes.
        return 1800;
    }

    /**
     * 唯一键的列标识，默认由分录序号来做为唯一值，若要用其它内容为唯一值，如物料等，重写该方法，如"material"
     *
     * @return String
     */
    @Deprecated
    protected String getUniqueColumnName() {
        // Default null, so only addUniqueColumn or the seq fallback supplies key columns.
        return null;
    }

    /**
     * 唯一键的列标识，默认由分录序号来做为唯一值，由{@link #getUniqueColumnName}和{@link #addUniqueColumn}添加的列组成，可以添加多个， 如["material","price"]
     *
     * @return List<String>
     */
    protected List<String> getUniqueColumnList() {
        // The deprecated single column comes first, then the columns added by addUniqueColumn, and
        // seq is used when both add nothing.
        List<String> uniqueColumnList = new ArrayList<>();
        String uniqueColumn = this.getUniqueColumnName();
        if (null != uniqueColumn) {
            uniqueColumnList.add(uniqueColumn);
        }
        this.addUniqueColumn(uniqueColumnList);
        if (uniqueColumnList.size() == 0) {
            uniqueColumnList.add("seq");
        }

        return uniqueColumnList;
    }

    /**
     * Hook to append key column names; the order they are added sets the order of the values in
     * the joined key.
     */
    protected void addUniqueColumn(List<String> uniqueColumnList) {
    }

    /**
     * 指定行是否是更新
     *
     * @param val
     * @return 索引，未匹配到返回null
     */
    protected Integer getUpdateRowIndex(Object val) {
        // Rebuilds the whole key index on every call, so each lookup walks all entry rows.
        Map<String, Integer> columnIndexMap = new HashMap<>(8);
        Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>(8);
        this.groupEntryData(uniqueColumnColMap, columnIndexMap);
        return columnIndexMap.get(String.valueOf(val));
    }

    /**
     * 将分录分组，方便找到对应的更新行
     *
     * @param uniqueColumnColMap key:唯一键值，value:分录行对象
     * @param columnIndexMap     key:唯一键值，value:行索引
     */
    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        // When two existing rows share a key, the later row overwrites the earlier one, so an
        // import updates the last row with that key.
        List<String> uniqueColumnList = this.getUniqueColumnList();
        int rowIndex = 0;
        DynamicObjectCollection cols = this.getModel().getEntryEntity(this.getEntryKey());
        for (DynamicObject col : cols) {
            String valStr = this.getGroupVal(col, uniqueColumnList);
            uniqueColumnColMap.put(valStr, col);
            columnIndexMap.put(valStr, rowIndex);
            rowIndex++;
        }
    }

    /**
     * 获取分组中的值
     *
     * @param col
     * @param uniqueColumn
     * @return
     */
    protected String getGroupVal(DynamicObject col, String uniqueColumn) {
        // The key text for a basedata field is its number, which matches what an export writes for
        // it, and booleans use the same localized yes or no words.
        Object val = col.get(uniqueColumn);
        String valStr = null;
        if (val instanceof DynamicObject) {
            DynamicObject valObj = (DynamicObject) val;
            String bdPro = this.getBdPro(uniqueColumn);
            valStr = valObj.getString(bdPro);
        } else if (val instanceof Boolean) {
            if ((Boolean) val) {
                valStr = ResManager.loadKDString("是", "AbstractBillImportEdit_8", "scm-common", new Object[0]);
            } else {
                valStr = ResManager.loadKDString("否", "AbstractBillImportEdit_9", "scm-common", new Object[0]);
            }
        } else if (val == null) {
            valStr = "";
        } else {
            valStr = String.valueOf(val);
        }
        return valStr;
    }

    /**
     * 获取分组中的值
     *
     * @param col
     * @param uniqueColumnList
     * @return
     */
    protected String getGroupVal(DynamicObject col, List<String> uniqueColumnList) {
        // Joins the key values with underscores, so [material, price] might give MAT01_12.5. An
        // empty first value adds no underscore, so a blank material with price 5 gives just 5.
        StringBuilder groupValStrSb = new StringBuilder();
        for (String uniqueColumn : uniqueColumnList) {
            String valStr = this.getGroupVal(col, uniqueColumn);
            if (groupValStrSb.length() > 0) {
                groupValStrSb.append('_');
                groupValStrSb.append(valStr);
            } else {
                groupValStrSb.append(valStr);
            }
        }
        return groupValStrSb.toString();

    }

    /**
     * 动态获取Proerty是基础资料的值,key:基础资料字段，value:基础资料entity
     *
     * @return
     */
    protected Map<String, String> getDynamicBdProperties() {
        // Convenience form that reads the entry's row type from the current bill before building
        // the map.
        DynamicObject obj = this.getModel().getDataEntity();
        DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
        IDataEntityType objType = cols.getDynamicObjectType();
        return getDynamicBdProperties(objType);
    }

    /*
     * 动态获取Proerty是基础资料的值 key:基础资料字段，value:基础资料entity
     */
    private static Map<String, String> getDynamicBdProperties(IDataEntityType objType) {
        HashMap<String, String> bdMap = new HashMap<>();

        if (objType != null) {
            DataEntityPropertyCollection proptiesCol = objType.getProperties();
            Iterator<IDataEntityProperty> iterator = proptiesCol.iterator();
            while (iterator.hasNext()) {
                IDataEntityProperty iDataEntityProperty = iterator.next();
                if ((iDataEntityProperty instanceof AssistantProp)) {
                    continue;
                }
                if (iDataEntityProperty instanceof BasedataProp) {
                    bdMap.put(iDataEntityProperty.getName(),
                            ((BasedataProp) iDataEntityProperty).getBaseEntityId());
                }

            }
        }

        return bdMap;
    }

    /**
     * 动态获取Proerty是辅助资料的值 key:辅助资料字段，value
     *
     * @return
     */
    public Map<String, Map<String, String>> getAssistantProperties(IDataEntityType objType) {
        // Records each assistant property's type id and base entity id; unlike the basedata map,
        // it assumes the type is not null.
        Map<String, Map<String, String>> assisbdMap = new HashMap<>(1);
        DataEntityPropertyCollection proptiesCol = objType.getProperties();

        for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
            if ((iDataEntityProperty instanceof AssistantProp)) {
                Map<String, String> assistantMap = new HashMap<>(2);
                assistantMap.put(ASSISTANT_TYPE, ((AssistantProp) iDataEntityProperty).getAsstTypeId());
                assistantMap.put(ASSISTANT_KEY, ((AssistantProp) iDataEntityProperty).getBaseEntityId());
                assisbdMap.put(iDataEntityProperty.getName(), assistantMap);
            }
        }
        return assisbdMap;
    }

    /*
     * 返回对应基础资料用于匹配的编码属性名。
     */
    protected String getBdPro(String column) {
        // Basedata columns use the name of their own number property; every other column falls
        // back to number.
        String bdMatchPro = "number";
        IDataEntityProperty pro = this.findPro(column);
        if (pro instanceof BasedataProp) {
            bdMatchPro = ((BasedataProp) pro).getNumbProp().getName();
        }
        return bdMatchPro;
    }

    /*
     * 获取属性
     */
    public IDataEntityProperty findPro(String column) {
        IDataModel model = this.getModel();
        // Fields are resolved against the bill's whole data entity type by name, which is how
        // entry fields are found without an entry prefix.
        IDataEntityProperty pro = model.getDataEntityType().findProperty(column);
        return pro;
    }

    /*
     * 获取单据体分录标识，默认是entryentity，如果是其它分录，需要重写该方法
     */
    protected String getEntryKey() {
        // Default entry key; a subclass overrides it to work on another entry.
        return "entryentity";

    }

    /**
     * 获取币别
     *
     * @param index
     * @return
     */
    protected DynamicObject getCurrency(int index) {
        // The index is ignored, and the currency is always taken from the bill head field curr
        // when that field exists.
        IDataEntityProperty pro = this.findPro("curr");
        if (null == pro) {
            return null;
        }
        return this.getModel().getDataEntity().getDynamicObject("curr");

    }

    public IAppCache getBdCache() {
        // Both basedata lookups share this pbd cache.
        return AppCache.get("pbd");
    }
}
