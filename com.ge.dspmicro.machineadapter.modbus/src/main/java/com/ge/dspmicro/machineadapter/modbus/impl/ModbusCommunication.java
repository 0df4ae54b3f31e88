/*
 * Reads and writes the registers, inputs and coils of Modbus data nodes through j2mod, over
 * Modbus TCP or a serial line. One j2mod master is kept per device connection (TCP address and
 * port, or serial port) and opened on first use. Each read or write is tried up to maxTries
 * times; a failed try that isn't an answer of the device drops the connection, so the next try
 * opens it again. Register words are turned into values and back by the node's data type, count,
 * bit index and byte and word order flags.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.RegisterType;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusPDataValue;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks Modbus to the devices of the data nodes.
 */
public class ModbusCommunication {

	private static Logger _logger = LoggerFactory.getLogger(ModbusCommunication.class);
	private static ModbusResources _resources = ModbusResources.getInstance();

	private final int maxTries;
	private final Map<String, AbstractModbusMaster> masters = new HashMap<>();

	/**
	 * @param maxTries how many times a read or write is tried before it fails (at least once)
	 */
	public ModbusCommunication(int maxTries) {
		this.maxTries = Math.max(1, maxTries);
	}

	/**
	 * Reads a node's value.
	 * 
	 * @param node the node
	 * @return its value, decoded by its data type: an array of that type when its count is more
	 *         than one, a Boolean for a coil, a discrete input or a bit of a register
	 * @throws ModbusMachineAdapterException when every try failed
	 */
	public PDataValue read(final ModbusDataNode node) {
		Object value = tryOn(node, "ModbusCommunication.read.failed", new Call() {
			@Override
			public Object run(AbstractModbusMaster master) throws Exception {
				return readValue(master, node);
			}
		});
		return new ModbusPDataValue(node, new PEnvelope(value));
	}

	/**
	 * Writes a value to a node's holding registers or coils.
	 * 
	 * @param node the node
	 * @param value the value: a number, boolean or text (or an array or list of them for a node
	 *            whose count is more than one)
	 * @throws ModbusMachineAdapterException when the node can't be written or every try failed
	 */
	public void write(final ModbusDataNode node, PDataValue value) {
		if (node.getRegisterType() != RegisterType.HOLDING && node.getRegisterType() != RegisterType.COIL) {
			String msg = _resources.getString("ModbusCommunication.not.writable", node.getName(), node.getRegisterType());
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		if (value == null || value.getValue() == null || value.getValue().getValue() == null) {
			String msg = _resources.getString("ModbusCommunication.invalid.value", node.getName(), null);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		final Object raw = value.getValue().getValue();
		tryOn(node, "ModbusCommunication.write.failed", new Call() {
			@Override
			public Object run(AbstractModbusMaster master) throws Exception {
				writeValue(master, node, raw);
				return null;
			}
		});
	}

	/**
	 * Closes every connection; the next read or write opens them again.
	 */
	public synchronized void close() {
		for (AbstractModbusMaster master : masters.values()) {
			master.disconnect();
		}
		masters.clear();
	}

	private interface Call {
		Object run(AbstractModbusMaster master) throws Exception;
	}

	private Object tryOn(ModbusDataNode node, String failedKey, Call call) {
		Exception last = null;
		for (int attempt = 1; attempt <= maxTries; attempt++) {
			AbstractModbusMaster master = null;
			try {
				master = master(node);
				return call.run(master);
			} catch (ModbusMachineAdapterException e) {
				throw e;
			} catch (Exception e) {
				last = e;
				_logger.debug("Try {} of {} on node {} failed: {}", attempt, maxTries, node.getName(), e.toString());
				if (!(e instanceof ModbusSlaveException) && master != null) {
					drop(node, master);
				}
			}
		}
		String msg = _resources.getString(failedKey, node.getName(), maxTries, String.valueOf(last));
		_logger.error(msg);
		throw new ModbusMachineAdapterException(msg, last);
	}

	private static String key(ModbusDataNode node) {
		if (node instanceof TcpIpModbusDataNode) {
			TcpIpModbusDataNode tcp = (TcpIpModbusDataNode) node;
			return "tcp:" + tcp.getTcpIpAddress() + ':' + tcp.getTcpIpPort();
		}
		return "serial:" + ((SerialModbusDataNode) node).getPortName();
	}

	private synchronized AbstractModbusMaster master(ModbusDataNode node) throws Exception {
		String key = key(node);
		AbstractModbusMaster master = masters.get(key);
		if (master != null && master.isConnected()) {
			return master;
		}
		if (node instanceof TcpIpModbusDataNode) {
			TcpIpModbusDataNode tcp = (TcpIpModbusDataNode) node;
			master = new ModbusTCPMaster(tcp.getTcpIpAddress(), tcp.getTcpIpPort(), Modbus.DEFAULT_TIMEOUT, false);
		} else {
			SerialModbusDataNode serial = (SerialModbusDataNode) node;
			SerialParameters params = new SerialParameters();
			params.setPortName(serial.getPortName());
			params.setBaudRate(serial.getBaudRate());
			params.setDatabits(serial.getDataBits());
			params.setStopbits(serial.getStopBits());
			// ParityType lists the parities in the order of their serial-port numbers (NONE is 0)
			params.setParity(serial.getParity().ordinal());
			params.setEncoding(serial.getEncoding().toLowerCase());
			master = new ModbusSerialMaster(params, Modbus.DEFAULT_TIMEOUT);
		}
		// the tries are counted here, not inside j2mod
		master.setRetries(0);
		master.connect();
		masters.put(key, master);
		return master;
	}

	private synchronized void drop(ModbusDataNode node, AbstractModbusMaster master) {
		master.disconnect();
		masters.remove(key(node), master);
	}

	/** Registers a value of the data type takes, one for each 16 bits. */
	private static int width(PDataType type) {
		switch (type) {
		case INTEGER:
		case FLOAT:
		case DECIMAL:
			return 2;
		case LONG:
		case DOUBLE:
			return 4;
		default:
			return 1;
		}
	}

	private static int reference(ModbusDataNode node) {
		boolean bits = node.getRegisterType() == RegisterType.COIL || node.getRegisterType() == RegisterType.DISCRETE;
		return node.getRegisterAddress() - (bits ? node.getBitBaseAddress() : node.getRegBaseAddress());
	}

	private static Object readValue(AbstractModbusMaster master, ModbusDataNode node) throws Exception {
		int unit = node.getUnitId();
		int ref = reference(node);
		int count = node.getCount();
		switch (node.getRegisterType()) {
		case COIL:
		case DISCRETE:
			BitVector bits = node.getRegisterType() == RegisterType.COIL ? master.readCoils(unit, ref, count)
					: master.readInputDiscretes(unit, ref, count);
			Boolean[] flags = new Boolean[count];
			for (int i = 0; i < count; i++) {
				flags[i] = bits.getBit(i);
			}
			return count == 1 ? flags[0] : flags;
		default:
			break;
		}
		PDataType type = node.getDataType();
		int total = node.getBitIndex() >= 0 ? 1 : type == PDataType.STRING ? count : width(type) * count;
		InputRegister[] registers = node.getRegisterType() == RegisterType.HOLDING
				? master.readMultipleRegisters(unit, ref, total) : master.readInputRegisters(unit, ref, total);
		int[] words = new int[registers.length];
		for (int i = 0; i < words.length; i++) {
			words[i] = swap(node, registers[i].toUnsignedShort());
		}
		if (node.getBitIndex() >= 0) {
			return ((words[0] >> bitShift(node)) & 1) == 1;
		}
		if (type == PDataType.STRING) {
			byte[] bytes = new byte[words.length * 2];
			for (int i = 0; i < words.length; i++) {
				bytes[2 * i] = (byte) (words[i] >> 8);
				bytes[2 * i + 1] = (byte) words[i];
			}
			int length = bytes.length;
			while (length > 0 && bytes[length - 1] == 0) {
				length--;
			}
			return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
		}
		int width = width(type);
		Object values = Array.newInstance(javaType(type), count);
		for (int i = 0; i < count; i++) {
			Array.set(values, i, decode(type, toBits(node, words, i * width, width)));
		}
		return count == 1 ? Array.get(values, 0) : values;
	}

	private static Class<?> javaType(PDataType type) {
		switch (type) {
		case BOOLEAN:
			return Boolean.class;
		case SHORT:
			return Short.class;
		case INTEGER:
			return Integer.class;
		case LONG:
			return Long.class;
		case FLOAT:
			return Float.class;
		case DOUBLE:
			return Double.class;
		default:
			return BigDecimal.class;
		}
	}

	private static Object decode(PDataType type, long bits) {
		switch (type) {
		case BOOLEAN:
			return bits != 0;
		case SHORT:
			return (short) bits;
		case INTEGER:
			return (int) bits;
		case LONG:
			return bits;
		case FLOAT:
			return Float.intBitsToFloat((int) bits);
		case DOUBLE:
			return Double.longBitsToDouble(bits);
		default:
			return new BigDecimal(Float.toString(Float.intBitsToFloat((int) bits)));
		}
	}

	private static long encode(PDataType type, Number number) {
		switch (type) {
		case FLOAT:
		case DECIMAL:
			return Float.floatToIntBits(number.floatValue()) & 0xffffffffL;
		case DOUBLE:
			return Double.doubleToLongBits(number.doubleValue());
		default:
			return number.longValue();
		}
	}

	/** The shift that brings the node's bit to bit 0; with mostSigBit, bit index 0 is bit 15. */
	private static int bitShift(ModbusDataNode node) {
		return node.isMostSigBit() ? 15 - node.getBitIndex() : node.getBitIndex();
	}

	/** Swaps the two bytes of a register unless the node keeps Modbus's byte order (high byte first). */
	private static int swap(ModbusDataNode node, int word) {
		return node.isDefaultModbusByteOrder() ? word : ((word & 0xff) << 8) | ((word >> 8) & 0xff);
	}

	private static long pair(ModbusDataNode node, int first, int second) {
		return node.isFirst16BitLow() ? ((long) second << 16) | first : ((long) first << 16) | second;
	}

	private static long toBits(ModbusDataNode node, int[] words, int offset, int width) {
		if (width == 1) {
			return words[offset];
		}
		if (width == 2) {
			return pair(node, words[offset], words[offset + 1]);
		}
		long first = pair(node, words[offset], words[offset + 1]);
		long second = pair(node, words[offset + 2], words[offset + 3]);
		return node.isFirst32BitLow() ? (second << 32) | first : (first << 32) | second;
	}

	private static void fromBits(ModbusDataNode node, long bits, int width, int[] words, int offset) {
		if (width == 1) {
			words[offset] = (int) (bits & 0xffff);
		} else if (width == 2) {
			int high = (int) ((bits >>> 16) & 0xffff);
			int low = (int) (bits & 0xffff);
			words[offset] = node.isFirst16BitLow() ? low : high;
			words[offset + 1] = node.isFirst16BitLow() ? high : low;
		} else {
			long high = bits >>> 32;
			long low = bits & 0xffffffffL;
			fromBits(node, node.isFirst32BitLow() ? low : high, 2, words, offset);
			fromBits(node, node.isFirst32BitLow() ? high : low, 2, words, offset + 2);
		}
	}

	private static Object[] values(Object raw) {
		if (raw instanceof List) {
			return ((List<?>) raw).toArray();
		}
		if (raw.getClass().isArray()) {
			Object[] values = new Object[Array.getLength(raw)];
			for (int i = 0; i < values.length; i++) {
				values[i] = Array.get(raw, i);
			}
			return values;
		}
		return new Object[] { raw };
	}

	private static Number number(ModbusDataNode node, Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		String text = String.valueOf(value).trim();
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.parseBoolean(text) ? 1 : 0;
		}
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			String msg = _resources.getString("ModbusCommunication.invalid.value", node.getName(), text);
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg, e);
		}
	}

	private static void writeValue(AbstractModbusMaster master, ModbusDataNode node, Object raw) throws Exception {
		int unit = node.getUnitId();
		int ref = reference(node);
		if (node.getRegisterType() == RegisterType.COIL) {
			Object[] values = values(raw);
			if (values.length == 1) {
				master.writeCoil(unit, ref, number(node, values[0]).intValue() != 0);
			} else {
				BitVector bits = new BitVector(values.length);
				for (int i = 0; i < values.length; i++) {
					bits.setBit(i, number(node, values[i]).intValue() != 0);
				}
				master.writeMultipleCoils(unit, ref, bits);
			}
			return;
		}
		PDataType type = node.getDataType();
		int[] words;
		if (node.getBitIndex() >= 0) {
			int word = swap(node, master.readMultipleRegisters(unit, ref, 1)[0].toUnsignedShort());
			int mask = 1 << bitShift(node);
			word = number(node, raw).intValue() != 0 ? word | mask : word & ~mask;
			words = new int[] { word };
		} else if (type == PDataType.STRING) {
			byte[] bytes = String.valueOf(raw).getBytes(StandardCharsets.ISO_8859_1);
			words = new int[node.getCount()];
			for (int i = 0; i < words.length; i++) {
				int high = 2 * i < bytes.length ? bytes[2 * i] & 0xff : 0;
				int low = 2 * i + 1 < bytes.length ? bytes[2 * i + 1] & 0xff : 0;
				words[i] = (high << 8) | low;
			}
		} else {
			Object[] values = values(raw);
			int width = width(type);
			words = new int[values.length * width];
			for (int i = 0; i < values.length; i++) {
				fromBits(node, encode(type, number(node, values[i])), width, words, i * width);
			}
		}
		Register[] registers = new Register[words.length];
		for (int i = 0; i < words.length; i++) {
			registers[i] = new SimpleRegister(swap(node, words[i]));
		}
		if (registers.length == 1) {
			master.writeSingleRegister(unit, ref, registers[0]);
		} else {
			master.writeMultipleRegisters(unit, ref, registers);
		}
	}
}
