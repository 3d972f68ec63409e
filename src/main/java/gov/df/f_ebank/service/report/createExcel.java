package gov.df.f_ebank.service.report;

import com.itextpdf.text.DocumentException;

import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.ZIPUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.WritableWorkbook;

import net.sf.json.JSONNull;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Defaults only: each export call keeps its own page size and row count in local variables, and
 * main reads size.
 */
@Component
public class createExcel {
	private static int size = 20;
	/**
	 * Totals are written as text with exactly two decimals, so 1234.5 becomes "1234.50".
	 */
	private static DecimalFormat df = new DecimalFormat("#0.00");

	private static ILog log;

	/** The platform log, injected as the other classes get theirs, for the static methods. */
	@Autowired
	public void setLog(ILog log) {
		createExcel.log = log;
	}
	/**
	 * @param fileName文件名
	 * @param list 参数
	 * @param realPath web全路径
	 * @param pagesize 内容行数
	 * @throws FileNotFoundException
	 */
	public static File exportExcel(String fileName,List list,String realPath,String pagesize) throws FileNotFoundException {
		// An empty or missing page size falls back to 20 rows. A non-numeric value throws
		// NumberFormatException from parseInt.
		if(pagesize == null || "".equals(pagesize)){
			pagesize = "20";
		}
		int size = Integer.parseInt(pagesize);
		//新模版行数
		int allSize = size+4;
		//分页数
		int batch = (int)Math.ceil(Double.parseDouble(String.valueOf(list.size()))/size);
		InputStream is = null;
		XSSFWorkbook workbook = null;
		XSSFSheet sheet = null;
		int cellAllSize = 0;
		List fileList = new ArrayList();
		for(int i=0;i<batch;i++){
			// Each page gets its own timestamped copy of the template, so the pages never share a
			// workbook.
			File newFile = createNewFile(fileName, realPath);
			try {
				is = new FileInputStream(newFile);
				workbook = new XSSFWorkbook(is);
				sheet = workbook.getSheetAt(0);
			}catch(Exception e1){
				e1.printStackTrace();
			}
			List subNoList = new ArrayList();
			//从excel填入数据行数
			for(int j=i*size,n=(i+1)*size;j<n&&j<list.size();j++){
				Map bill = (Map) list.get(j);
				subNoList.add(bill);
			}
			if(sheet!=null){
				try {
					FileOutputStream fos = new FileOutputStream(newFile);
					//0全局变量key行
					XSSFRow rowmodule = sheet.getRow(4);
					if(rowmodule==null){
						rowmodule = sheet.createRow(4);
					}
					//从excel中取出key值len即横向cell数
					for(int k=0;;k++){
						XSSFCell cell = rowmodule.getCell(k);
						if(cell==null){
							// This is set only when an empty key cell is found. It limits how many
							// cells of the page-number row are scanned.
							cellAllSize = k+1;
							break;
						}
						String keyValue = cell.toString().toLowerCase();
						if(keyValue.endsWith("money")||keyValue.endsWith("MONEY")){
							// The grand total in row 3 is summed over the whole list, while the
							// subtotal in row allSize covers only this page's rows.
							BigDecimal sumMoney = EBankUtil.sumMoney(list,keyValue);
							//总费用所在行
							XSSFRow rowm1 = sheet.getRow(3);
							if(rowm1==null){
								rowm1 = sheet.createRow(3);
							}
							XSSFCell  celltemp= rowm1.getCell(k);
							if(celltemp==null){
								celltemp=rowm1.createCell(k);
							}
							synchronized(df){
								celltemp.setCellValue(df.format(sumMoney));
							}
							//填入当页总金额
							BigDecimal sumMoneyPage = EBankUtil.sumMoney(subNoList,keyValue);
							// With size 20 the subtotal row is 24, directly below data rows 4..23.
							XSSFRow rowm54 = sheet.getRow(allSize);
							if(rowm54==null){
								rowm54 = sheet.createRow(allSize);
							}
							XSSFCell  cell55= rowm54.getCell(k);
							if(cell55==null){
								cell55=rowm54.createCell(k);
							}
							synchronized(df){
								cell55.setCellValue(df.format(sumMoneyPage));
							}
						}
						if(keyValue.endsWith("total")||keyValue.endsWith("TOTAL")){
							String sumtTotal = EBankUtil.sumtTotal(list,keyValue);
							//总项数所在行
							XSSFRow rowm1 = sheet.getRow(3);
							if(rowm1==null){
								rowm1 = sheet.createRow(3);
							}
							XSSFCell  celltemp= rowm1.getCell(k);
							if(celltemp==null){
								celltemp=rowm1.createCell(k);
							}
							celltemp.setCellValue(sumtTotal);
							sumtTotal = EBankUtil.sumtTotal(subNoList,keyValue);
							XSSFRow rowm54 = sheet.getRow(allSize);
							if(rowm54==null){
								rowm54 = sheet.createRow(allSize);
							}
							XSSFCell  cell55= rowm54.getCell(k);
							if(cell55==null){
								cell55=rowm54.createCell(k);
							}
							cell55.setCellValue(sumtTotal);
						}
						//为循环中指定行赋值
						for(int l=0,g=4;g<allSize&&l<subNoList.size();g++,l++){
							//每循环一次即循环一行数据
							Map dataMap = (Map) subNoList.get(l);
							XSSFRow row = sheet.getRow(g);
							if(row==null){
								row =  sheet.createRow(g);
							}
							XSSFCell  celltemp= row.getCell(k);
							if(celltemp==null){
								celltemp=row.createCell(k);
							}
							//判断单元格内容为金额时修改cell为数字格式
							if(keyValue.endsWith("money")||keyValue.endsWith("MONEY")){
								celltemp.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
							}
							celltemp.setCellValue(dataMap.get(keyValue)!=null&&
									!(dataMap.get(keyValue) instanceof JSONNull)?(String)dataMap.get(keyValue):"");
						}					
					}
					// The markers are replaced by numbers here: PAGE_ALL by the page count and
					// PAGE by this page's 1-based number.
					XSSFRow rowTotle = sheet.getRow(allSize+1);
					if(rowTotle!=null){
						for(int h=0;h<cellAllSize;h++){
							XSSFCell celltemp = rowTotle.getCell(h);
							if(celltemp!=null){
								String keyValue = celltemp.toString();
								if("PAGE_ALL".equals(keyValue)){
									celltemp.setCellValue(batch);
								}
								if("PAGE".equals(keyValue)){
									celltemp.setCellValue(i+1);
								}
							}							
						}
					}
					int rowlength = sheet.getLastRowNum();
					XSSFRow row2 = sheet.getRow(2);
					// Row 2 must exist in the template, and its width sets how many columns are
					// padded below.
					int cunmNum = row2.getLastCellNum();
					//判断是否有未填满数据的行至数据区结束
					for(int g=3;g<rowlength;g++){
						XSSFRow rowNull = sheet.getRow(g);
						if(rowNull==null){
							rowNull = sheet.createRow(g);
						}
						for(int m=0;m<cunmNum;m++){
							XSSFCell celltemp = rowNull.getCell(m);
							if(celltemp==null){
								celltemp=rowNull.createCell(m);
								celltemp.setCellValue("");								
							}
						}
					}
					// The workbook was read from newFile through is and is written back to the
					// same file, which replaces the template copy with the filled page.
					workbook.write(fos);
					fos.flush();
					fos.close();
				}catch(Exception e){
					log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				}finally{
					if(null != is){
						try{
							is.close();
						}catch(Exception e){
							log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
						}				
					}				
				}
			}
			// The file is added even when loading or filling failed, so a page still takes its
			// place in the PDF.
			fileList.add(newFile);
		}
		return ex2PDF(fileList,fileName,realPath);
	}
	
	/**
	 * @param fileName文件名
	 * @param list 参数
	 * @param realPath web全路径
	 * @param pagesize 接口pagesize
	 * @throws FileNotFoundException
	 */
	public static File exportOnlyExcel(String fileName,List list,String realPath,String pagesize) throws FileNotFoundException {
		if(pagesize == null || "".equals(pagesize)|| "undefined".equals(pagesize)){
			pagesize = "20";
		}
		int moduleSize = Integer.parseInt(pagesize);
		size = list.size();
		//新模版行数
		int allSize = moduleSize+4;
		//分页数
		int batch = (int)Math.ceil(Double.parseDouble(String.valueOf(list.size()))/moduleSize); 
		InputStream is = null;
		XSSFWorkbook workbook = null;
		XSSFSheet sheet = null;
		int cellAllSize = 0;
		List fileList = new ArrayList();
		// A single copy is shared by all pages. Each iteration rereads it, adds a clone of sheet 0
		// named "sheetN", and on the last page removes sheet 0, so only the page sheets remain.
		File newFile = createNewFile(fileName, realPath);
		for(int i=0;i<batch;i++){
			try {
				is = new FileInputStream(newFile);
				workbook = new XSSFWorkbook(is);
				sheet = workbook.cloneSheet(0);
				workbook.setSheetName(i+1, "sheet"+(i+1));
				if(i==batch-1){
					workbook.removeSheetAt(0);
				}
			}catch(Exception e1){
				e1.printStackTrace();
			}
			List subNoList = new ArrayList();
			for(int j=i*moduleSize,n=(i+1)*moduleSize;j<n&&j<list.size();j++){
				Map bill = (Map) list.get(j);
				subNoList.add(bill);
			}
			if(sheet!=null){
				try {
					FileOutputStream fos = new FileOutputStream(newFile);
					//0全局变量key行
					XSSFRow rowmodule = sheet.getRow(4);
					if(rowmodule==null){
						rowmodule = sheet.createRow(4);
					}
					//从excel中取出key值len即横向cell数
					k:for(int k=0;k<sheet.getLastRowNum();k++){
						XSSFCell cell = rowmodule.getCell(k);
						if(cell==null){
							cellAllSize = k+1;
							break k;
						}
						String keyValue = cell.toString().toLowerCase();
						if(keyValue.endsWith("money")||keyValue.endsWith("MONEY")){
							BigDecimal sumMoney = EBankUtil.sumMoney(list,keyValue);
							//总费用所在行
							XSSFRow rowm1 = sheet.getRow(3);
							if(rowm1==null){
								rowm1 = sheet.createRow(3);
							}
							XSSFCell  celltemp= rowm1.getCell(k);
							if(celltemp==null){
								celltemp=rowm1.createCell(k);
							}
							synchronized(df){
								celltemp.setCellValue(df.format(sumMoney));
							}
							//填入当页总金额
							BigDecimal sumMoneyPage = EBankUtil.sumMoney(subNoList,keyValue);
							XSSFRow rowm54 = sheet.getRow(allSize);
							if(rowm54==null){
								rowm54 = sheet.createRow(allSize);
							}
							XSSFCell  cell55= rowm54.getCell(k);
							if(cell55==null){
								cell55=rowm54.createCell(k);
							}
							synchronized(df){
								cell55.setCellValue(df.format(sumMoneyPage));
							}
						}
						if(keyValue.endsWith("total")||keyValue.endsWith("TOTAL")){
							String sumtTotal = EBankUtil.sumtTotal(list,keyValue);
							//总项数所在行
							XSSFRow rowm1 = sheet.getRow(3);
							if(rowm1==null){
								rowm1 = sheet.createRow(3);
							}
							XSSFCell  celltemp= rowm1.getCell(k);
							if(celltemp==null){
								celltemp=rowm1.createCell(k);
							}
							celltemp.setCellValue(sumtTotal);
							sumtTotal = EBankUtil.sumtTotal(subNoList,keyValue);
							XSSFRow rowm54 = sheet.getRow(allSize);
							if(rowm54==null){
								rowm54 = sheet.createRow(allSize);
							}
							XSSFCell  cell55= rowm54.getCell(k);
							if(cell55==null){
								cell55=rowm54.createCell(k);
							}
							cell55.setCellValue(sumtTotal);
						}
						//为循环中指定行赋值
						for(int l=0,g=4;g<allSize&&l<subNoList.size();g++,l++){
							//每循环一次即循环一行数据
							Map dataMap = (Map) subNoList.get(l);
							XSSFRow row = sheet.getRow(g);
							if(row==null){
								row =  sheet.createRow(g);
							}
							XSSFCell  celltemp= row.getCell(k);
							if(celltemp==null){
								celltemp=row.createCell(k);
							}
							//判断单元格内容为金额时修改cell为数字格式
							if(keyValue.endsWith("money")||keyValue.endsWith("MONEY")){
								celltemp.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
							}
							celltemp.setCellValue(dataMap.get(keyValue)!=null&&
									!(dataMap.get(keyValue) instanceof JSONNull)?(String)dataMap.get(keyValue):"");
						}					
					}
					// This is the same row as allSize+1, the page-number row.
					XSSFRow rowTotle = sheet.getRow(moduleSize+5);
					if(rowTotle!=null){
						for(int h=0;h<sheet.getLastRowNum();h++){
							XSSFCell celltemp = rowTotle.getCell(h);
							if(celltemp!=null){
								String keyValue = celltemp.toString();
								if("PAGE_ALL".equals(keyValue)){
									celltemp.setCellValue(batch);
								}
								if("PAGE".equals(keyValue)){
									celltemp.setCellValue(i+1);
								}
							}							
						}
					}
					int rowlength = sheet.getLastRowNum();
					XSSFRow row2 = sheet.getRow(2);
					int cunmNum = row2.getLastCellNum();
					//判断是否有未填满数据的行至数据区结束
					for(int g=3;g<rowlength;g++){
						XSSFRow rowNull = sheet.getRow(g);
						if(rowNull==null){
							rowNull = sheet.createRow(g);
						}
						for(int m=0;m<cunmNum;m++){
							XSSFCell celltemp = rowNull.getCell(m);
							if(celltemp==null){
								celltemp=rowNull.createCell(m);
								celltemp.setCellValue("");								
							}
						}
					}
					workbook.write(fos);
					fos.flush();
					fos.close();
				}catch(Exception e){
					log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				}finally{
					if(null != is){
						try{
							is.close();
						}catch(Exception e){
							log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
						}				
					}				
				}
			}
		
		}
		fileList.add(newFile);
		String fileZipPath = ((File)fileList.get(0)).getPath();
		// The zip is created next to the workbook, with .xlsx replaced by .zip.
		ZIPUtil.compress((File)fileList.get(0), fileZipPath.substring(0, fileZipPath.lastIndexOf("."))+".zip");
		return new File(fileZipPath.substring(0, fileZipPath.lastIndexOf("."))+".zip");
	}

	/**
	 * 文件复制
	 * @param s 源文件
	 * @param t 新文件
	 */
	public static void fileChannelCopy(File s, File t) {  
	   try{
		   InputStream in = null;  
	       OutputStream out = null;
	       try {  
	           in = new BufferedInputStream( new FileInputStream(s), 1024);  
	           out = new BufferedOutputStream( new FileOutputStream(t), 1024);  
	           byte[] buffer = new byte[1024];  
	           int len;  
	           while((len =in.read(buffer)) != -1){  
	               out.write(buffer, 0, len);  
	           }
	       } finally {  
	           if(null != in){  
	               in.close();  
	           }  
	           if(null != out){  
	               out.close();  
	           }  
	       } 
	   }catch(Exception e){
		   log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
	   }
	}

	
        //获取服务端系统存放目录
    private static String getSispPath() {
    	// This drops the leading empty segment and the last four path segments. For example,
    	// "/a/b/c/WEB-INF/classes/" splits into 6 parts, the loop keeps only "a", and the result
    	// is "/a/".
    	URL classRoot = SessionUtil.class.getClassLoader().getResource("/");
    	if (classRoot == null) {
    		// 不在Web容器中（类加载器不认"/"）时，服务端目录为工作目录
    		return System.getProperty("user.dir") + "/";
    	}
    	String classPaths = classRoot.getPath();
        String[] aa=classPaths.split("/");
        String sispPath="/";
        for(int i=1;i<aa.length-4;i++){
        	sispPath+=aa[i]+"/";
        }
        return sispPath;
    }
    
    /**
     * 创建新文件，并复制模版文件到新文件
     * @param fileName文件名
     * @param realPath文件生成路径
     * @return File
     */
    public static File createNewFile(String fileName,String realPath){
		// Templates are looked up as report/<fileName>.xlsx under the server directory.
		String path = getSispPath()+"report/"+fileName+".xlsx";
		//原模板文件
		File file = new File(path);
		// The millisecond timestamp keeps repeated exports of the same report from reusing one
		// file name.
		String newFileName = fileName+System.currentTimeMillis()+".xlsx";
		File dir = new File( realPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		File newFile = new File(realPath, newFileName);
		try {
			newFile.createNewFile();
			//把旧文件覆盖到新生成文件
			fileChannelCopy(file, newFile);
		}catch(Exception e){
			log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return newFile;
    }
    
	/**
	 * 新模板Excel复制到老模板
	 * @param fileName文件名
	 * @param newFile源文件
	 * @param num复制到老模板第几个sheet
	 * @throws Exception
	 */
	public static void copyFileToSeet(String fileName,File newFile,int num) throws Exception{
		// This uses jxl, so the template and the target are handled in the older .xls workbook
		// format.
		String path = getSispPath()+"report/"+fileName+".xlsx";
        InputStream fis1 = new FileInputStream(path);
        Workbook wb1;
        try {
            wb1 = Workbook.getWorkbook(fis1);
        } catch (Exception e) {
            // 模板读不出时也关闭输入流
            fis1.close();
            throw e;
        }
        WritableWorkbook newWb = Workbook.createWorkbook(newFile);
        // The template's first sheet is imported at index num under the name num+"NewSheet".
        newWb.importSheet(num+"NewSheet", num, wb1.getSheet(0));
        fis1.close();
        wb1.close();
        //将新sheet写入新生成的Excel中
        newWb.write();
        newWb.close();
	} 

    /**
     * 删除文件
     * @param file
     */
    private static void deleteFile(File ...file) {
        for(File f:file){
            if (f.exists()) {
                f.delete();
            }
        }
    }

	/**
	 * Excel转pdf
	 * @param fileList待转换的Excel文件
	 * @param fileName文件名
	 * @param realPath文件生成路径
	 */
	public static File ex2PDF(List fileList,String fileName,String realPath) throws FileNotFoundException{
		// The PDF gets a timestamped name in realPath and is returned even if conversion failed.
		String newPDFFile = fileName+System.currentTimeMillis()+".pdf";
		File pdfFile = new File(realPath,newPDFFile);
        FileOutputStream fos = new FileOutputStream(pdfFile);
        List<ExcelObject> objects = new ArrayList<ExcelObject>();
		try{
			for(int i=0,n=fileList.size();i<n;i++){
				File file = (File)fileList.get(i);
				FileInputStream fis1 = new FileInputStream(file);
	            // Every sheet is passed under the same label "1."+fileName, in fileList order,
	            // which sets the page order in the PDF.
	            objects.add(new ExcelObject("1."+fileName, fis1));
			}
            Excel2Pdf pdf = new Excel2Pdf(objects, fos);
            pdf.convert();
            //删除生成的Excel
            for(int i=0,n=fileList.size();i<n;i++){
				File file = (File)fileList.get(i);
				if (file.exists()) {
	                file.delete();
	            }
			}
            fileList.clear();
		}catch(MalformedURLException e){
			log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}catch(DocumentException e){
			log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}catch(Exception e){
			log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}finally{
			try {
				fos.close();
			} catch (IOException e) {
				log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
			}
		}
	    return pdfFile;
	}
	
	public static void main(String[] args) {
		int batch =0;
		int aaa = 0;
		// With the default size of 20, 40 rows give exactly 2 pages.
		batch = (int)Math.ceil(Double.parseDouble(String.valueOf(40))/size);
	}
}
