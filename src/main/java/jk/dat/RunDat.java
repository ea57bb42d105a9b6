/*
 * Holds one record's values for a site: site-level readings, per-area arrays sized by the area
 * count, and slot data (time, id, addr, cycle) that DatFile fills in when reading or saving.
 * Equality and hashing use time alone.
 */
package jk.dat;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * <pre>
 * 运行数据Pojo类
 * </pre> 
 */
public class RunDat  implements Serializable {
	private static final long	serialVersionUID	= 610573874828020565L;

	/**
	 * Each Fct_ value equals ten to the power of its Psn_ partner, e.g. 1000 and 3.
	 */
	public static final int 	Fct_Wd = 10,Psn_Wd=1;
	public static final int 	Fct_Yl = 1000,Psn_Yl=3;
	public static final int 	Fct_Sw = 100,Psn_Sw=2;
	public static final int 	Fct_Ll = 10,Psn_Ll=1;
	public static final int 	Fct_Dl = 10,Psn_Dl=1;
	public static final int 	Fct_Pl = 10,Psn_Pl=1;
	
	public int	count;
	public String		code;
	public int			bpqKG		= 0;

	/**
	 * 数据时刻，计算而得
	 */
	public long			time;
	public long			time_local;
	
	public long			id;
	public long			addr;
	public int			cycle;

	public int			CtrlPlS1;
	public int[]		CtrlPlS2;
	public int[] 		BsBpqFlag = new int[2];

	public int			ErrCodeS1;
	public int[]		ErrCodeS2;

	public int			Sw;

	public int			GsWdS1;
	public int			GsYlS1;
	public int			HsYlS1;
	public int			LlS1;
	public int			SbDlS1;
	public int[]		GsWdS2;

	public int[]		HsWdS1;
	public int[]		HsWdS2;
	public int[]		GsYlS2;
	public int[]		HsYlS2;
	public int[]		LlS2;
	public int[]		SbDlS2;

	/**
	 * Leaves count 0 and the per-area arrays null; only BsBpqFlag is allocated.
	 */
	public RunDat() {
		super();
	}

	/**
	 * Missing per-area values start as -1, which toBytes stores as FFFF and fromBytes reads back
	 * as -1; error codes start at 0.
	 */
	public RunDat(String siteCode, int count) {
		this.count = count;
		this.code = siteCode;
		
		CtrlPlS2=new int[this.count];
		Arrays.fill(CtrlPlS2, -1);
		HsWdS1 = new int[this.count];
		Arrays.fill(HsWdS1, -1);

		ErrCodeS2 = new int[this.count];
		Arrays.fill(ErrCodeS2, 0);
		
		GsWdS2=new int[this.count];
		Arrays.fill(GsWdS2, -1);
		HsWdS2=new int[this.count];
		Arrays.fill(HsWdS2, -1);
		GsYlS2=new int[this.count];
		Arrays.fill(GsYlS2, -1);
		HsYlS2=new int[this.count];
		Arrays.fill(HsYlS2, -1);
		LlS2=new int[this.count];
		Arrays.fill(LlS2, -1);
		SbDlS2=new int[this.count];
		Arrays.fill(SbDlS2, -1);
	}

	public void reset() {
	}
	
	@JsonIgnore
	public boolean isValid() {
		return ErrMask.isValid(this); 
	}
	
	@Override
	public String toString() {
		ToStringBuilder ts = new ToStringBuilder(this);
		// ErrCodeS1>>14 shows the two MxSxD bits as 0 to 3, e.g. 0xC000 gives 3.
		ts.append(time).append(ErrCodeS1>>14).append(Integer.toHexString(ErrCodeS1));
		return ts.toString();
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
		hcb.append(time);// 与equals一致：只按time
		return hcb.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) { return false; }
		if (obj == this) { return true; }
		if (obj.getClass() != getClass()) {
			return false;
		}
		RunDat tgtObj = (RunDat) obj;
		return new EqualsBuilder().
			append(time, tgtObj.time).
			isEquals();
	}
}
