package jk.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class CRC16 {

    /**
     * Table of CRC-16 values for 4-bit at a time polynomial division.<br>
     * <b>x16 + x12 + x5 + 1</b>
     */
    static short[] CRC16_4_TB = { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, (short)0x8108,
        (short)0x9129, (short)0xa14a, (short)0xb16b, (short)0xc18c, (short)0xd1ad, (short)0xe1ce, (short)0xf1ef };


    /**
     * CRC-16 Version.<br>
     * To divide 4-bit once.
     * @param dat original data
     * @return CRC value, 2 byte.
     */
    public static int cal_crc16_bit4(byte[] dat) {

        int crc_reg= 0x0000, crc_msb4;
        for(int i=0; i<dat.length; i++) {
            crc_msb4 = crc_reg>>>12 & 0x0f;
            crc_reg = crc_reg<<4 & 0xfff0;
            crc_msb4 ^= (dat[i]>>4 & 0x0f);
            crc_reg ^= CRC16_4_TB[crc_msb4];

            crc_msb4 = crc_reg>>>12 & 0x0f;
            crc_reg = crc_reg<<4 & 0xfff0;
            crc_msb4 ^= (dat[i] & 0x0f);
            crc_reg ^= CRC16_4_TB[crc_msb4];

            crc_reg &= 0xffff;
        }
        return crc_reg;
    }

    /**
     * crc-16普通计算法,最终余数会与验证码(验证码与真实数据一起发送)进行异或,结果为0说明数据无损.<br>
     * To divide bit by bit.
     * @param dat original data
     * @return CRC Value, check is needed: <b>crc_reg & 0xFFFF</b>
     */
    static int  cal_crc16_bit(byte[] dat) {
        int  crc_gen = 0x1021;
        int crc_reg = 0x0000;
        int i, n;

        for (n=0; n<dat.length; n++) {
            for (i=0x80; i!=0; i>>>=1) {
                if ((crc_reg & 0x8000)!=0) {
                    crc_reg = crc_reg << 1;
                    crc_reg = crc_reg ^ crc_gen;
                }
                else {
                    crc_reg = crc_reg << 1;
                }
                if ((dat[n] & i)!=0) crc_reg = crc_reg ^ crc_gen;
            }
        }
        return crc_reg;
    }

    public static void main(String[] args) {
        String  str = "7E 00 05 60 31 32 33 ";
        str= str.replaceAll("\\s+", "");
        byte[]  dat;
        try {
            dat = Hex.decodeHex(str.toCharArray());
            int v= cal_crc16_bit4(dat);
            System.out.println(Integer.toHexString(v&0xffff));
            v= cal_crc16_bit(dat);
            System.out.println(Integer.toHexString(v&0xffff));
        } catch (DecoderException e) {
            e.printStackTrace();
        }
    }
}
