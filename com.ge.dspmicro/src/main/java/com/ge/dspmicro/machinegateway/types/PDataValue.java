/*
 * Carries one reading from a data node: the raw value wrapped in a PEnvelope, a PTimestamp, a
 * PQuality, an optional name, address and node id, and a PDataCategory that defaults to REAL.
 * Every constructor stamps the current time and, unless given another quality, GOOD quality.
 * toString writes a flat JSON object under seven keys using a shared ObjectMapper, and toBytes
 * sends those bytes on. fromJson reads the same shape back through PDataValueDeserializer, which
 * the class annotation selects. The node id is never written to JSON, so a round trip always
 * yields a null node id.
 */
package com.ge.dspmicro.machinegateway.types;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.type.TypeReference;

/**
 *<p>
 *The PDataValue class contains/encapsulates the data from the {@link IMachineAdapterDriver}.
 *</p>The PDataValue object contains timestamp, quality, value and the data node id associated with the
 *data node.
 */
@JsonDeserialize(using = PDataValue.PDataValueDeserializer.class)
public class PDataValue implements ITransferable {
	
	/**
	 * These keys are shared by toString and the deserializer; renaming one changes the JSON format
	 * in both directions.
	 */
	private static final String KEY_VALUE = "value";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_DATATYPE = "datatype";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_NAME = "name";
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_CATEGORY = "category";
    
	/**
	 * The node name for this PDataValue instance
	 */
	private  String nodeName;

	/**
	 * The data node Id for which this PDataValue instance holds a value
	 */
	private  UUID nodeId;

	/**
	 * The data node value which is this PDataValues envelope(its the raw data)
	 */
	private PEnvelope value;

	/**
	 * The my time stamp for this PDataValue instance
	 */
	private PTimestamp timestamp;

	/**
	 * The data node quality associated with the value that came from the data node
	 */
	private PQuality quality;

	/**
	 * The data node address associated
	 */
	private URI address;
	
	/**
	 * The PDataCategory of this value
	 */
	private PDataCategory category = PDataCategory.REAL;
	
	/**
	 * A single mapper is shared by all instances. Its visibility is set once, when the class
	 * loads.
	 */
	private static ObjectMapper _mapper = new ObjectMapper();
    
    
    /*
     * Static initializer to set the field visibility so the {@link ObjectMapper} will not require annotations
     */
    static {
      // Lets the mapper detect fields of any visibility without getters or annotations.
      _mapper.setVisibility(JsonMethod.FIELD,JsonAutoDetect.Visibility.ANY);
      
    }
    

	/**
	 * Creates an empty PDataValue instance so that the client side can initialize the fields accordingly.
	 */
	public PDataValue(){
		//The PDataValue created here is a filler and the name,value and the node id must be set on it.
		this.timestamp = new PTimestamp(); //We need to set our own time stamp because that's when it was created and entering our system
		// The timestamp records when this object was created, not when the device sampled the
		// value. Callers with a source time replace it through setTimestamp.
		this.quality = new PQuality(PQuality.QualityEnum.GOOD); //default is good quality
	}

	/**
	 * PDataValue(UUID nodeId)
	 * Add the data node ID to the PDataValue object.
	 * @param nodeId The nodeId
	 */
	public PDataValue(UUID nodeId) {
		this.nodeId = nodeId;

		//The PDataValue created here is a filler and the name and value must be set on it.
		this.timestamp = new PTimestamp(); //We need to set our own time stamp because that's when it was created and entering our system
		this.quality = new PQuality(PQuality.QualityEnum.GOOD); //default is good quality
	}

	
	/**
	 * PDataValue(UUID nodeId, Envelope objValue)
	 * Add data node ID and the value to the PDataValue object.
	 * @param nodeId The nodeId
	 */
	public PDataValue(UUID nodeId, PEnvelope value) {
		this.nodeId = nodeId;
		this.value = value;

		this.timestamp = new PTimestamp(); //We need to set our own time stamp because that's when it was created and entering our system
		this.quality = new PQuality(PQuality.QualityEnum.GOOD); //default is good quality
	}

	/**
	 * PDataValue(UUID nodeId, Envelope objValue, Quality nQuality)
	 * Add data node ID, the value and the quality to the PDataValue object.
	 * @param nodeId The nodeId
	 */
	public PDataValue(UUID nodeId, PEnvelope value, PQuality.QualityEnum quality) {
		this.nodeId = nodeId;
		this.value = value;

		this.timestamp = new PTimestamp(); //We need to set our own time stamp because that's when it was created and entering our system
		this.quality = new PQuality(quality); //If this constructor is used, additional quality info is needed

	}

	/**
	 * PDataValue(String nodeName, UUID nodeId, Envelope objValue, Quality nQuality)
	 * Add Node Name, data node ID, the value and the quality to the PDataValue object.
	 * @param nodeName The node name
	 * @param nodeId The nodeId
	 * @param value The data node value in Envelope format
	 * @param quality The data node quality associated with the value
	 */
	public PDataValue(String nodeName, UUID nodeId, PEnvelope value, PQuality.QualityEnum quality) {
		this.nodeName = nodeName;
		this.nodeId = nodeId;
		this.value = value;

		this.timestamp = new PTimestamp(); //We need to set our own time stamp because that's when it was created and entering our system
		this.quality = new PQuality(quality); //If this constructor is used, additional quality info is needed

	}

	/**
	 * Returns the current PEnvelope object from the object instance of PDataValue
	 * @return The current envelope value in the object instance
	 */
	public PEnvelope getEnvelope() {
		// getEnvelope and getValue return the same field.
		return this.value;
	}

	/**
	 * Returns the data node name from the PDataValue object instance
	 * @return The node name
	 */
	public String getNodeName() {
		return this.nodeName;
	}

	/**
	 * Sets the data node name
	 * @param nodeName
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * Gets the timestamp from the PDataValue object instance
	 * @return My timestamp object
	 */
	public PTimestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the my time stamp for the data node instance in PDataValue
	 * @param ts The timestamp object
	 */
	public void setTimestamp(PTimestamp ts) {
		timestamp = ts;
	}

	/**
	 * Gets the quality associated with the data value from the data node
	 * @return The quality of the PDataValue object instance of the data node
	 */
	public PQuality getQuality() {
		return quality;
	}

	/**
	 * Sets the Quality associated with the data value from the data node
	 * @param q The quality
	 */
	public void setQuality(PQuality q) {
		quality = q;
	}

	/**
	 * Gets the data node ID
	 * @return The data node ID
	 */
	public UUID getNodeId() {
		return nodeId;
	}

	/**
	 * Returns the address of this PDataValue instance
	 * @return The address URI
	 */
	public URI getAddress() {
		return address;
	}

	/**
	 * Sets the address for this PDataValue instance
	 * @param address
	 */
	public void setAddress(URI address) {
		this.address = address;
	}
	
	

	/**
	 * @return the category
	 */
	public PDataCategory getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(PDataCategory category) {
		this.category = category;
	}

	/**
	 * @return the value
	 */
	public PEnvelope getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(PEnvelope value) {
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
        // A HashMap is used, so the order of keys in the output is not fixed.
        Map<String, Object> jsonMap = new HashMap<String, Object>();  
        jsonMap.put(KEY_NAME, this.getNodeName());
        jsonMap.put(KEY_ADDRESS, this.getAddress());
        // The datatype is derived from the raw value with PDataType.typeOf so that the
        // deserializer can rebuild the same Java type from the value's text.
        Object raw = (this.getEnvelope() != null) ? this.getEnvelope().getValue() : null;
        jsonMap.put(KEY_DATATYPE, PDataType.typeOf(raw));
        // The time is written as a number of milliseconds, which the deserializer parses back with
        // Long.valueOf.
        jsonMap.put(KEY_TIMESTAMP, this.getTimestamp().getTimeMilliseconds());
        jsonMap.put(KEY_VALUE, raw);
        // Quality goes out through toString and comes back through PQuality.getPQuality. Category
        // goes out as the enum name and comes back through getDataCategory.
        jsonMap.put(KEY_QUALITY, this.getQuality().toString());
        jsonMap.put(KEY_CATEGORY, this.getCategory().name());
        try {
          String jsonValue = _mapper.writeValueAsString(jsonMap);
          // If the mapper returns null, the result is an empty string.
          return (jsonValue!=null)?jsonValue:"";
        } catch (Exception e) {
          // toString cannot throw checked exceptions, so serialization failures are rethrown
          // unchecked with the original cause kept.
          throw new IllegalArgumentException(e.getMessage(),e);
      }
	}
	
	/**
	 * @param json String formatted in JSON to be deserailized into a PDataValue object
	 * @return A PDataValue
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public static PDataValue fromJson(String json) throws JsonParseException, JsonMappingException, IOException {
		// A fresh mapper is created on every call. The @JsonDeserialize annotation on the class
		// routes reading to PDataValueDeserializer, not to field binding.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.USE_BIG_DECIMAL_FOR_FLOATS, true);
		TypeReference<PDataValue> typeRef = new TypeReference<PDataValue>() { };
		return mapper.readValue(json, typeRef);
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.machinegateway.types.ITransferable#toBytes()
	 */
	@Override
	public byte[] toBytes() {
		// String.getBytes uses the platform default charset, so non-ASCII names encode differently
		// on different platforms.
		return this.toString().getBytes();
	}
	
	/**
	 * A custom deserialization class to extract the envelope value embedded in
	 * the PDataValue instance.
	 */
	public static class PDataValueDeserializer extends JsonDeserializer<PDataValue> {
		/* (non-Javadoc)
		 * @see JsonDeserializer<com.ge.dspmicro.machinegateway.api.types.PDataValue>#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
		 */
		@Override
		public PDataValue deserialize(JsonParser jsonParser, DeserializationContext ctxt)
				throws IOException, JsonProcessingException {
			JsonNode node = jsonParser.getCodec().readTree(jsonParser);
			// The null-id constructor provides the current time and GOOD quality. These stay
			// unless the JSON carries "timestamp" or "quality", and the node id always stays null.
			PDataValue pDataValue = new PDataValue(null);
			// Every field is read with asText, so the JSON number 42 and the string "42" give the
			// same text; a JSON null leaves its field unset.
			Iterator<String> it = node.getFieldNames();
			String value = null;
			String datatype = null;
			while(it.hasNext()) {
				String fieldName = it.next();
				if (node.get(fieldName).isNull()) {
					continue;
				}
				String fieldValue = node.get(fieldName).asText();
				switch(fieldName) {
					case KEY_NAME:
						pDataValue.setNodeName(fieldValue);
						break;
					case KEY_TIMESTAMP:
						// Long.valueOf rejects text that is not an integer, such as "1.5", by
						// throwing NumberFormatException.
						pDataValue.setTimestamp(new PTimestamp(Long.valueOf(fieldValue)));
						break;
					case KEY_DATATYPE:
						// value and datatype are only stored here because converting the value
						// needs both, and the JSON may list them in either order.
						datatype = fieldValue;
						break;
					case KEY_ADDRESS:
						try {
							pDataValue.setAddress(new URI(fieldValue));
						} catch (URISyntaxException e) {
							// The URI syntax error is wrapped so that it fits the IOException in
							// the method signature.
							throw new IOException(e.getMessage(), e);
						}
						break;
					case KEY_VALUE:
						 value = fieldValue;
						break;  
					case KEY_QUALITY:
						 pDataValue.setQuality(PQuality.getPQuality(fieldValue));
						break;
					case KEY_CATEGORY:
						 pDataValue.setCategory(PDataCategory.getDataCategory(fieldValue));
						 break;
					default:
						 // Unknown keys are skipped, so extra fields in the JSON do not cause a
						 // failure.
						 break;
				}
			}
			// After the loop, the value text is converted using the datatype name that toString
			// wrote, then wrapped in a new envelope.
			pDataValue.setValue(new PEnvelope(PDataType.valueOf(value, datatype)));
			return pDataValue;
		}
	}

}
