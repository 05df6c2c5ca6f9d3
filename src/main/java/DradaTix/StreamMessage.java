/*
 * Stream data frame whose type byte carries three flags. Together they say which optional fields
 * are on the wire and whether this frame ends the stream. Building with offset 0, length -1 and
 * finished gives type 8|4|1 = 13. Its length is then not written, so on reading the data runs to
 * the end of the buffer.
 */
package DradaTix;

class StreamMessage extends ProtocolElement {
	public long streamId;
	public long offset;
	public int length;
	public byte[] data;
	
	// Frame type 8; flag bits: 4 = offset present, 2 = length present, 1 = finished
	public StreamMessage(){
		this.type = 8;
	}
	
	/**
	 * A negative offset or length means that field is left out of the frame.
	 */
	public StreamMessage( long streamId, long offset, int length, byte[] data, boolean finished ){
		this.streamId = streamId;
		this.type = 8; 
		if( offset>=0 ){
			this.type |= 4; 
		}
		if( length >=0 ){
			this.type |= 2; 
		}
		if( finished ){
			this.type |= 1; 
		}
		
		this.offset = offset;
		this.length = length;
		this.data = data;
	}

	public boolean hasOffset() {
		return ( (this.type&  4)>0 );
	}
	
	public boolean hasLength() {
		return ( (this.type&2)>0 );
	}

    public boolean isFinished() {
        return ( (this.type& 1)>0 );
    }

    public void setFinished(boolean finished){
        if(finished){
            this.type |= 1;
        }
        else{
            this.type &= ~1;
        }
    }

    @Override
    public void readFrom(PacketBuffer reader) {
		this.streamId = reader.readVarLong();
		// A missing offset reads as 0 and a missing length as -1.
		this.offset = hasOffset() ? reader.readVarLong() : 0;
		this.length = hasLength() ? (int)reader.readVarLong() : -1;
		if( hasLength() ){
			this.data = reader.readBytes( this.length );
		} else {		
			this.data = reader.readRemaining();
		}
	}

	@Override
	public void writeTo(PacketBuffer writer) {
		
		writer.writeVarInt(this.type);
		writer.writeVarInt(this.streamId);
		if( hasOffset() ){
			writer.writeVarInt(offset);
		}
		if( hasLength() ){
			writer.writeVarInt(length);
		}
		writer.writeBytes(data);
		
	}

    @Override
    public String toString(){
        // The offset is shown only when non-negative, and the length shown is the real data size,
        // not the length field.
        return "STREAM: (StreamID: " + this.streamId +
                (offset < 0 ? "" : ", Offset: " +  offset)  + ", Length: " + data.length + (this.isFinished() ? ", Finished" : "") +  ")";
    }
}
