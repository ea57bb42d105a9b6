package jk.sp;

import jk.dat.DatFile;

/**
 * 控制器通讯帧计算公式
 */
public class Formular {

	/**
	 * 计算运行数据帧最大字节数：帧头(1) + 长度(2) + 命令(1) + 记录数据 + CRC(2)
	 * 
	 * @param areaCount
	 * @return
	 */
	public static int calRunPkgBytes(int areaCount) {
		return 1 + 2 + 1 + DatFile.calculateRecordBytes(areaCount) + 2;
	}
}
