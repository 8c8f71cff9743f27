/*
 * Keeps per-device hardware settings (barcode scanner model and the LF, UHF, far-infrared and
 * RS485 modes) as small character codes in a raw storage block, and maps them to and from enums.
 * Each setter goes through writeConfig, which finds the key's slot for the running product via
 * ConfigKey and hands the enum's code to ConfigStorage. Each getter reads the cached code back
 * through readConfig and falls back to a fixed default when the product has no slot or nothing
 * valid is stored. ConfigStorage holds one static cache, loaded at class initialization and
 * rebuilt after every write, so reads never touch the file.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.util.LogUtil;
import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HardwareConfiguration
{
	private static final String TAG = "HardwareConfiguration";	
	
	private static final HardwareConfiguration INSTANCE = new HardwareConfiguration();
	
	public static final HardwareConfiguration getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Returns the constant whose code equals the cached code for this product's slot, found by
	 * linear scan, or null when the slot holds no valid entry; a stored code that no constant
	 * carries throws IllegalStateException. Callers check getValueForProduct() for null first,
	 * since unboxing a null slot into getCharacter(int) would throw NullPointerException.
	 */
	private <E extends Enum<E> & CodeValue> E readConfig(ConfigKey key, Class<E> type)
	{
		Character code = ConfigStorage.getCharacter(key.getValueForProduct());
		if (code!=null) {
			E[] values = type.getEnumConstants();
			for (int i = 0; i < values.length; i++) {
				if (values[i].getCode()==code) return values[i];
			}
			throw new IllegalStateException("unkown configuration");
		}
		return null;
	}
	
	/**
	 * The write goes straight to storage and the cache is reloaded before this returns, so a
	 * following getter sees the new value; storage failures surface as IOException.
	 */
	private <E extends Enum<E> & CodeValue> void writeConfig(ConfigKey key, E type) throws IOException
	{
		if (key==null) throw new IllegalArgumentException();
		if (key.getValueForProduct()==null) throw new IllegalArgumentException();
		if (type==null) throw new IllegalArgumentException();
		ConfigStorage.setCharacter(key.getValueForProduct(), type.getCode());
	}

	public void setBarcodeModel(BarcodeModel barcodeModel) throws IOException {
		writeConfig(ConfigKey.BarcodeModel, barcodeModel);
		LogUtil.verbose(TAG, "barcodeModel set:",barcodeModel);
	}

	/**
	 * Like every setter here, throws IllegalArgumentException on a product where this key has no
	 * slot.
	 */
	public void setFarIrBuildMode(FarIrMode farIrMode) throws IOException {
		writeConfig(ConfigKey.FarIrBuildMode, farIrMode);
	}

	public void setLfMode(LfMode lfMode) throws IOException {
		writeConfig(ConfigKey.Lf, lfMode);
	}

	public void setRs485BuildMode(Rs485Mode rs485Mode) throws IOException {
		writeConfig(ConfigKey.Rs485BuildMode, rs485Mode);
	}

	public void setUhfBuildMode(UhfMode uhfMode) throws IOException {
		writeConfig(ConfigKey.UhfBuildMode, uhfMode);
	}

	/**
	 * Discards the cached codes and rereads the storage block, picking up changes made outside
	 * this class.
	 */
	public void reloadCache() {
		ConfigStorage.reload();
	}
	
	// 获取 UHF 模块的安装方式
	public UhfMode getUhfBuildMode()
	{
		UhfMode uhfMode;
		// A null slot means this product cannot store the setting, so the default is returned
		// without any lookup; a slot with no valid stored entry also yields the default.
		if (ConfigKey.UhfBuildMode.getValueForProduct() == null) {
			uhfMode = UhfMode.DefaultAsBuildOut;
		} else {
			uhfMode = readConfig(ConfigKey.UhfBuildMode, UhfMode.class);
			if (uhfMode == null) uhfMode = UhfMode.DefaultAsBuildOut;
		}
		return uhfMode;
	}
	
	/**
	 * True only when the running product assigns this key a slot; it says nothing about whether a
	 * value has been stored.
	 */
	public boolean hasUhfBuildMode() {
		return ConfigKey.UhfBuildMode.getValueForProduct()!=null;
	}
	
	
	
	// 获取 LF 模块的工作模式
	public LfMode getLfMode()
	{
		LfMode lfMode;
		if (ConfigKey.Lf.getValueForProduct() == null) {
			lfMode = LfMode.DefaultAsBuildIn;
		} else {
			lfMode = readConfig(ConfigKey.Lf, LfMode.class);
			if (lfMode == null) lfMode = LfMode.DefaultAsBuildIn;
		}
		return lfMode;
	}
	
	public boolean hasLfMode() {
		return ConfigKey.Lf.getValueForProduct()!=null;
	}
	
	
	// 获取 远红外体温传感器 的安装方式
	public FarIrMode getFarIrBuildMode()
	{
		FarIrMode farIrMode;
		if (ConfigKey.FarIrBuildMode.getValueForProduct() == null) {
			farIrMode = FarIrMode.DefaultAsBuildIn;
		} else {
			farIrMode = readConfig(ConfigKey.FarIrBuildMode, FarIrMode.class);
			if (farIrMode == null) farIrMode = FarIrMode.DefaultAsBuildIn;
		}
		return farIrMode;
	}
	
	public boolean hasFarIrBuildMode() {
		return ConfigKey.FarIrBuildMode.getValueForProduct()!=null;
	}
	
	
	// 获取 RS485的作用
	public Rs485Mode getRs485BuildMode()
	{
		Rs485Mode rs485Mode;
		if (ConfigKey.Rs485BuildMode.getValueForProduct() == null) {
			rs485Mode = Rs485Mode.DefaultAsNon;
		} else {
			rs485Mode = readConfig(ConfigKey.Rs485BuildMode, Rs485Mode.class);
			if (rs485Mode == null) rs485Mode = Rs485Mode.DefaultAsNon;
		}
		return rs485Mode;
	}
	
	public boolean hasRs485BuildMode() {
		return ConfigKey.Rs485BuildMode.getValueForProduct()!=null;
	}
	
	
	
	// 获取 条码扫描模块 型号
	public BarcodeModel getBarcodeModel()
	{
		BarcodeModel barcodeModel;
		if (ConfigKey.BarcodeModel.getValueForProduct() == null) {
			LogUtil.verbose(TAG, "barcodeModel get:",BarcodeModel.DefaultTriggedByPinXorU);
			barcodeModel = BarcodeModel.DefaultTriggedByPinXorU;
		} else {
			barcodeModel = readConfig(ConfigKey.BarcodeModel, BarcodeModel.class);
			if (barcodeModel == null) {
				LogUtil.verbose(TAG, "barcodeModel get:",BarcodeModel.DefaultTriggedByPinXorU);
				barcodeModel = BarcodeModel.DefaultTriggedByPinXorU;
			}else{
				LogUtil.verbose(TAG, "barcodeModel get:", barcodeModel);
			}
		}
		return barcodeModel;
	}
	
	public boolean hasBarcodeModel() {
		return ConfigKey.BarcodeModel.getValueForProduct()!=null;
	}
	
	
	
	
	/**
	 * The stored code is the char with the given numeric value, so a stored code 5 reads back as
	 * ZebraSE4710.
	 */
	public enum BarcodeModel implements CodeValue
	{
		DefaultTriggedByPinXorU(0),
		TriggedByPin(1),
		@Deprecated
		CilicoCz100(2),
		MotorolaSE655(3),
		MotorolaSE955(4),
		ZebraSE4710(5),
		HoneywellN3680(6),
		HoneywellN4313(7),
		NewLandEm3070(8),
		NewLandEm3096(9),
		MindeouE966(10),
		ZebraEm1350(11);
		
		private final char code;
		BarcodeModel(int code) {
			this.code = (char)code;
		}
		
		@Override
		public char getCode() {
			return code;
		}
		
		private static final HashMap<Character, BarcodeModel> codes;
		static {
			codes = new HashMap<Character, HardwareConfiguration.BarcodeModel>();
			for (BarcodeModel type : BarcodeModel.values()) {
				// Runs once at class initialization; two constants sharing a code make the enum
				// fail to load with AssertionError, which keeps the code lookup in readConfig
				// unambiguous.
				if (codes.get(type.getCode())!=null) throw new AssertionError();
				codes.put(type.getCode(), type);
			}
		}
	}
	
	public enum Rs485Mode implements CodeValue
	{
		/* 0 */
		DefaultAsNon(0),
		/* 1 */
		JacketAsFarIrWithRs485(1); 
		
		private final char code;
		Rs485Mode(int code) {
			this.code = (char)code;
		}
		
		@Override
		public char getCode() {
			return code;
		}
		
		private static final HashMap<Character, Rs485Mode> codes;
		static {
			codes = new HashMap<Character, HardwareConfiguration.Rs485Mode>();
			for (Rs485Mode type : Rs485Mode.values()) {
				if (codes.get(type.getCode())!=null) throw new AssertionError();
				codes.put(type.getCode(), type);
			}
		}
	}
	
	
	public enum FarIrMode implements CodeValue
	{
		/* 0 */
		DefaultAsBuildIn(0),
		/* 1 */
		JacketAsFarIrWithRs485(1); 
		
		private final char code;
		FarIrMode(int code) {
			this.code = (char)code;
		}
		
		@Override
		public char getCode() {
			return code;
		}
		
		private static final HashMap<Character, FarIrMode> codes;
		static {
			codes = new HashMap<Character, HardwareConfiguration.FarIrMode>();
			for (FarIrMode type : FarIrMode.values()) {
				if (codes.get(type.getCode())!=null) throw new AssertionError();
				codes.put(type.getCode(), type);
			}
		}
	}
	
	
	
	public enum LfMode implements CodeValue
	{
		/* 0 */
		DefaultAsBuildIn(0),
		/* 1 */
		BuildOut(1); 
		
		private final char code;
		LfMode(int code) {
			this.code = (char)code;
		}
		
		@Override
		public char getCode() {
			return code;
		}
		
		private static final HashMap<Character, LfMode> codes;
		static {
			codes = new HashMap<Character, HardwareConfiguration.LfMode>();
			for (LfMode type : LfMode.values()) {
				if (codes.get(type.getCode())!=null) throw new AssertionError();
				codes.put(type.getCode(), type);
			}
		}
	}
	
	
	
	public enum UhfMode implements CodeValue
	{
		/* 0 */
		DefaultAsBuildOut(0),
		/* 1 */
		BuildIn(1); 
		
		private final char code;
		UhfMode(int code) {
			this.code = (char)code;
		}
		
		@Override
		public char getCode() {
			return code;
		}
		
		private static final HashMap<Character, UhfMode> codes;
		static {
			codes = new HashMap<Character, HardwareConfiguration.UhfMode>();
			for (UhfMode type : UhfMode.values()) {
				if (codes.get(type.getCode())!=null) throw new AssertionError();
				codes.put(type.getCode(), type);
			}
		}
	}
	
	
	
	private interface CodeValue
	{
		char getCode();
	}
	
	
	
	/**
	 * Each constant gives, per product model, the one-byte storage key of a setting, or null where
	 * that model cannot store it; in these constants only the ST917 and ST908 columns are
	 * non-null.
	 */
	private enum ConfigKey
	{	
		// 以下 arm code 必须从 0 依次递增 ，且唯一，不可用于存储其他数据
		Lf(null, null, null, null, null, 0, null),
		UhfBuildMode(null, null, null, null, null, null, 0),
		BarcodeModel(null, null, null, null, null, 1, 1),
		FarIrBuildMode(null, null, null, null, null, null, 2),
		Rs485BuildMode(null, null, null, null, null, null, 3),
		;
		
		
		
		
		private final Integer value306b;
		private final Integer value307;
		private final Integer value317;
		private final Integer value327;
		private final Integer value907;
		private final Integer value917;
		private final Integer value908;
		
		ConfigKey(Integer value306b, Integer value307, Integer value317, Integer value327, Integer value907, Integer value917, Integer value908)
		{
			// The 0 to 255 bound matches the single key byte that starts each storage entry.
			if (value306b!=null&&(value306b<0||value306b>255)) throw new IllegalArgumentException();
			if (value307!=null&&(value307<0||value307>255)) throw new IllegalArgumentException();
			if (value317!=null&&(value317<0||value317>255)) throw new IllegalArgumentException();
			if (value327!=null&&(value327<0||value327>255)) throw new IllegalArgumentException();
			if (value907!=null&&(value907<0||value907>255)) throw new IllegalArgumentException();
			if (value917!=null&&(value917<0||value917>255)) throw new IllegalArgumentException();
			if (value908!=null&&(value908<0||value908>255)) throw new IllegalArgumentException();
			
			this.value306b = value306b;
			this.value307 = value307;
			this.value317 = value317;
			this.value327 = value327;
			this.value907 = value907;
			this.value917 = value917;
			this.value908 = value908;
		}
		
		/**
		 * Any model outside these seven throws IllegalStateException, so every getter, setter and
		 * has-check fails on such a device.
		 */
		private Integer getValueForProduct()
		{
			Integer ret;
			switch (DeviceManager.getInstance().getModel()) {
			case ST306B:
				ret = value306b;
				break;
			case ST307:
				ret = value307;
				break;
			case ST317:
				ret = value317;
				break;
			case ST327:
				ret = value327;
				break;
			case ST907:
				ret = value907;
				break;
			case ST917:
				ret = value917;
				break;
			case ST908:
				ret = value908;
				break;
			default:
				throw new IllegalStateException("unkown product");
			}
			return ret;
		}
	}
	
	
	// only supporting st908,st917
	private static class ConfigStorage
	{
		/**
		 * Offset of the settings area in the block: MAGIC sits here, then a 4-byte version, then
		 * one 4-byte entry per key, so key k starts at 512 + 16 + 4 + 4k, e.g. key 1 at 536.
		 */
		private static final int STORAGE_OFFSET = 0x200;
		private static final byte[] MAGIC = new byte[]{(byte)(0),(byte)(1),(byte)(2),(byte)(3),(byte)(4),(byte)(5),(byte)(6),(byte)(7),(byte)(7),(byte)(6),(byte)(5),(byte)(4),(byte)(3),(byte)(2),(byte)(1),(byte)(0)};
		/**
		 * Shared by getCharacter, setCharacter and reload, all synchronized on the class, so a
		 * reader never sees the map halfway through a reload.
		 */
		private static final Map<Integer, Character> cache = new HashMap<Integer, Character>();
		static
		{
			reload();
		}
		
		/**
		 * One's complement of key + 4·high + 16·low, kept to 8 bits; for key 1 with value 3 (high
		 * 0, low 3): 1 + 0 + 48 = 49, and ~49 & 0xff = 206.
		 */
		protected static byte checksum(byte key, byte hight, byte low)
		{
			return (byte) (~((key&0xff)+((hight&0xff)<<2)+((low&0xff)<<4))&0xff);
		}
		
		/**
		 * Rebuilds the 16-bit value from its high and low bytes, masking each to stop sign
		 * extension; bytes 0x01 and 0x02 give 0x0102 = 258.
		 */
		protected static char bytesToChar(byte hight, byte low)
		{
			return (char) ((((char)(hight&0xff))<<8)+ ((char)(low&0xff)));
		}
		
		protected static int toUnsigned(byte num)
		{
			return (num&0xff);
		}
		
		

		
		public static synchronized Character getCharacter(int key) 
		{
			return cache.get(key);
		}
		
		/**
		 * The cache is rebuilt from what storage holds after the write, not from the value passed
		 * in; a null value clears the entry.
		 */
		public static synchronized void setCharacter(int key, Character value) throws IOException 
		{
			writeEntry(key, value);
			reload();
		}
		
		private static synchronized void reload()
		{
			cache.clear();
			cache.putAll(readEntries());
		}
		
		/**
		 * A short read of the marker or version throws UnsupportedOperationException, as does any
		 * version other than 1; the file is closed on every path.
		 */
		private static void writeEntry(int key, Character value) throws IOException 
		{
			if (key < 0 || key > 255) {
				throw new IllegalArgumentException();
			}		
			RandomAccessFile rndAccessFile = new RandomAccessFile(GpsModeFile.PATH, "rw");
			try {
				rndAccessFile.seek(STORAGE_OFFSET);
				byte[] magic = new byte[MAGIC.length];
				if (rndAccessFile.read(magic) != magic.length) {
					throw new UnsupportedOperationException();
				}
				// A missing marker reinitializes the area with MAGIC, version 1 and zeros, which
				// erases every earlier entry.
				if (!Arrays.equals(magic, MAGIC)) {
					rndAccessFile.seek(STORAGE_OFFSET);
					rndAccessFile.write(MAGIC);
					rndAccessFile.write(ByteUtils.longToReversedBytes(1L, 4));
					// After MAGIC and the version the pointer stands at 512 + 16 + 4 = 532, so 492
					// zero bytes fill the rest of the 1024-byte block.
					rndAccessFile.write(new byte[(int) (
							BLOCK_SIZE-rndAccessFile.getFilePointer())]);
				}
				rndAccessFile.seek(STORAGE_OFFSET + MAGIC.length);
				
				byte[] believableVersionBytes = new byte[4];
				if (rndAccessFile.read(believableVersionBytes) != believableVersionBytes.length) {
					throw new UnsupportedOperationException();
				}

				int believableVersion = ByteUtils.bytesToInt(believableVersionBytes);
				switch (believableVersion) {
				case 1: {
					
					
					rndAccessFile.seek(STORAGE_OFFSET + MAGIC.length + 4
							+ key * 4);
					byte[] content = new byte[4];
					// A null value leaves all four bytes zero, and readEntries skips such an entry
					// because the checksum of three zero bytes is 255, not 0.
					if (value != null) {
						content[0] = (byte) key;
						content[1] = (byte) (value >> 8);
						content[2] = (byte) (value >> 0);
						content[3] = checksum(content[0], content[1], content[2]);
					}
					rndAccessFile.write(content);
					break;
				}
				default:
					throw new UnsupportedOperationException();
				}
			} finally {
				rndAccessFile.close();
			}
		}

		/**
		 * Only ST908 and ST917 are read; other models get an empty map, so their getters return
		 * defaults. An I/O failure, fewer than 532 bytes read or a marker mismatch also give an
		 * empty map, while a version other than 1 throws UnsupportedOperationException.
		 */
		private static HashMap<Integer, Character> readEntries()
		{
			final HashMap<Integer , Character> map =new HashMap<Integer ,Character>();
			final DeviceManager deviceModel= DeviceManager.getInstance();
			final DeviceManager.ProductModel product;
			product=deviceModel.getModel();
			switch (product) {
			case ST908:
			case ST917:{
				byte[] cfgrst908=null;
				try {
					final int cfgrst908BufferLength = (int)BLOCK_SIZE;
					final FileInputStream schinrst = new FileInputStream(GpsModeFile.PATH);
					byte[] cfgrst908Buffer=new byte[cfgrst908BufferLength];
					final int read=schinrst.read(cfgrst908Buffer);
					schinrst.close();
					LogUtil.verbose(TAG, "存储区内数据：",cfgrst908Buffer);
					if (read>=(STORAGE_OFFSET + MAGIC.length + 4)) 					
					{
						cfgrst908 = Arrays.copyOfRange(cfgrst908Buffer, STORAGE_OFFSET, read);
						LogUtil.verbose(TAG, "存储区后半数据："+cfgrst908);
					}
				} catch (IOException e1) {			
					e1.printStackTrace();
				}					
				if (cfgrst908!=null){
					byte[] magic=Arrays.copyOfRange(cfgrst908, 0, MAGIC.length);		
					if (!Arrays.equals(magic, MAGIC)){
						break;
					}		
					byte[] believableVersionBytes = Arrays.copyOfRange(cfgrst908,MAGIC.length,MAGIC.length+4);
					int believableVersion = ByteUtils.bytesToInt(believableVersionBytes);
					byte[] content = Arrays.copyOfRange(cfgrst908,MAGIC.length+4,cfgrst908.length);
					switch (believableVersion) {
					case 1: {
						// Checks every 4-byte slot after the version and keeps only those whose
						// checksum matches, so erased slots drop out; a trailing partial slot is
						// zero-padded by copyOfRange before the check.
						for (int i = 0; i < content.length; i += 4) {		
							final byte[] field = Arrays.copyOfRange(content,i,i+4);
							final byte calculatedChecksum = checksum(field[0], field[1],field[2]);
							if (field[3] == calculatedChecksum) {
								final int key = toUnsigned(field[0]);
								final char value =  bytesToChar(field[1], field[2]);
								map.put(key, value);
							}
						}
						break;
					}
					default:
						throw new UnsupportedOperationException();
					}
				}
				break;
			}
			default:break;
			}
			return (map);
		}
		
		
		private static final int BLOCK_SIZE = 1024;
		
		/**
		 * Holds the storage device path used by ConfigStorage, plus deprecated helpers that read
		 * and write one "key:value;" text record at the start of the same file.
		 */
		private static final class GpsModeFile
		{
			private static String PATH ="/dev/block/platform/7824900.sdhci/by-name/property";
			@SuppressWarnings("unused")
			@Deprecated
			private static String KEY = "gps_mode";
			@SuppressWarnings("unused")
			@Deprecated
			private static String SEPARATOR = ":";
			@SuppressWarnings("unused")
			@Deprecated
			private static String DELIMITER = ";";
			private static int BUFFER_SIZE = 1024;

			@Deprecated
			public static Integer readGpsMode() {
				// Parses the text before the first ';', splits it on ':' and parses the second
				// field as an integer; null comes back when the file is missing, the record is
				// empty or has no second field, or the number does not parse.
				Integer ret = null;
				String contentBuffer = "";
				FileReader fileReader;
				try {
					fileReader = new FileReader(PATH);
					BufferedReader bufferReader = new BufferedReader(fileReader);
					char[] contentChars = new char[BUFFER_SIZE];
					try {
						bufferReader.read(contentChars);
					} catch (IOException e) {
						e.printStackTrace();
					}
					contentBuffer = new String(contentChars);
					LogUtil.debug(TAG, "file content:", contentBuffer);
					try {
						bufferReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				final String[] parts = contentBuffer.split(DELIMITER);
				final String gpsModeLine = parts[0];
				if (TextUtils.isEmpty(gpsModeLine)) {
				} else {
					final String[] fields = gpsModeLine.split(SEPARATOR);
					if (fields.length<2) {
						
					}else {
						final String gpsModeString = fields[1];
						try {
							ret = Integer.parseInt(gpsModeString);
							LogUtil.error(TAG, "gps_mode:"+ret);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				return ret;
			}

			@Deprecated
			public static void writeGpsMode(int gpsMode) {
				// Overwrites the file from its start with the text record; failures are only
				// printed, never thrown.
				String content = KEY + SEPARATOR + gpsMode + DELIMITER;
				LogUtil.debug(TAG, "writeFile filePath:", PATH, ",content:", content);
				FileWriter fileWriter = null;
				try {
					fileWriter = new FileWriter(PATH);
					fileWriter.write(content);
					fileWriter.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	
	
}
