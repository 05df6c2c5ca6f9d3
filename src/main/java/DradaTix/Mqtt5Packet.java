/*
 * Holds a packet with a topic, an optional packet id, a payload and parallel name/value property
 * lists, either parsed from received bytes or assembled for sending. The parsing constructor reads
 * the topic and packet id immediately. extractPayload later rewinds the buffer and re-reads it to
 * skip the variable header and properties. User properties are stored under the name UserProperty
 * as key:value text.
 */
package DradaTix;

public class Mqtt5Packet
    extends PacketBase
{
    private long timestamp;
    private String topicName;
    private int returnCode;
    private byte[] payload = Constants.EMPTY_BYTES;
    private boolean propertiesEnabled = false;
    private StringList propertyNames = new StringList();
    private StringList propertyValues = new StringList();

    public Mqtt5Packet( byte[] packetData )
    {
        super(packetData);

        topicName = super.readString();
        if (getQos() > 0)
        {
            super.setPacketId(super.readUInt16());
        }

        returnCode = (getQos() == 2) ? 6 : 5;
    }

    public Mqtt5Packet( boolean dup, int qos, boolean retain, String topic, 
        int messageId, byte[] data )
    {
        super(3);
        
        // The dup flag is kept only for a non-zero QoS, and a packet id is written only when QoS
        // is above 0.
        super.setDup((dup && qos != 0));
        super.setQos(qos);
        super.setRetain(retain);
        super.writeString(topic);
        if (qos > 0)
        {
            super.writeUInt16(messageId);
        }
        // The payload is not written here; encode() appends it.
        payload = data;
        super.setPacketId(messageId);

        topicName = topic;
        returnCode = -1;
    }

    public String getTopicName()
    {
        return topicName;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    public boolean isValid()
    {
        return checkValid();
    }

    public boolean isCompleted()
    {
        return checkCompleted();
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void readUserProperties(StringList keys, StringList values)
    {
        keys.clear();
        values.clear();

        for (int i = 0; i < propertyNames.size(); i++)
        {
            if (StringUtils.equalsIgnoreCase(propertyNames.get(i), "UserProperty"))
            {
                String property = propertyValues.get(i);
                // Splits at the first colon: a:b:c gives key a and value b:c; text without a colon
                // becomes the key with an empty value.
                int colon = property.indexOf(':');
                keys.add((colon >= 0) ? property.substring(0, colon) : property);
                values.add((colon >= 0) ? property.substring(colon + 1) : "");
            }
        }
    }

    /**
     * With remaining length 20, topic ab (2-byte length plus 2 bytes), QoS 1, and a properties
     * block of 1 length byte plus 3 bytes, the payload is 20-4-2-4 = 10 bytes. Reading the
     * properties also fills propertyNames and propertyValues.
     */
    public byte[] extractPayload()
    {
        super.rewind();

        int payloadSize = getRemainingLength();
        int vhPos = super.readUInt16();
        super.readBytes(vhPos);
        payloadSize -= vhPos + 2;

        if (getQos() > 0)
        {
            super.readUInt16();
            payloadSize -= 2;
        }

        if (propertiesEnabled)
        {
            int pos1 = super.getPosition();
            PropertyCodec.readProperties(super.readBytes(super.readVarInt()), propertyNames, propertyValues);
            int pos2 = super.getPosition();
            vhPos = pos2-pos1;
            payloadSize -= vhPos;
        }

        return super.readBytes(payloadSize);
    }

    /**
     * Setting a return code also stamps timestamp with the current time; this is the only place
     * timestamp is set.
     */
    public void setReturnCode( int value )
    {
        returnCode = value;
        timestamp = System.currentTimeMillis();
    }

    public void setPropertiesEnabled( boolean value )
    {
        propertiesEnabled = value;
    }

    /**
     * If either list is null, both lists are left cleared; values is read at each index of names,
     * so it needs at least as many entries.
     */
    public void setUserProperties( StringList names, StringList values )
    {
        propertyNames.clear();
        propertyValues.clear();

        if (names == null)
            return;
        if (values == null)
            return;

        for (int i = 0; i < names.size(); i++)
        {
            propertyNames.add(names.get(i));
            propertyValues.add(values.get(i));
        }
    }

    public void replaceUserProperties(StringList keys, StringList values)
    {
        // Iterates backwards so removing an entry does not shift entries not yet visited;
        // properties with other names are kept.
        for (int i = propertyNames.size() - 1; i >= 0; i--)
        {
            if (StringUtils.equalsIgnoreCase(propertyNames.get(i), "UserProperty"))
            {
                propertyNames.remove(i);
                propertyValues.remove(i);
            }
        }

        for (int i = 0; i < keys.size(); i++)
        {
            propertyNames.add("UserProperty");
            propertyValues.add(keys.get(i) + ":" + values.get(i));
        }
    }

    @Override
    public byte[] encode()
    {
        // Properties, then the payload, are appended only while getRemainingLength() is negative.
        if (getRemainingLength() < 0) {
            if (propertiesEnabled) {
                PropertyWriter pw = new PropertyWriter();
                PropertyCodec.writeProperties(pw, propertyNames, propertyValues);

                super.writeBytes(pw.toByteArray());
            }
            super.writeBytes(payload);
        }

        return super.encode();
    }
}

// End Mqtt5Packet.java
