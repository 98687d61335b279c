/*
 * Turns a list of form field descriptions into one multipart request body, built once in the
 * constructor and handed to FormUploader's post through getEntity. Each field's type picks the
 * part kind (UTF-8 text, file, byte array or input stream), with an optional MIME type. Fields
 * lacking a type or name are skipped, and a null value becomes an empty value of the matching
 * kind.
 */
package org.peltevia.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import repack.org.apache.http.HttpEntity;
import repack.org.apache.http.entity.mime.MultipartEntity;
import repack.org.apache.http.entity.mime.content.ByteArrayBody;
import repack.org.apache.http.entity.mime.content.ContentBody;
import repack.org.apache.http.entity.mime.content.FileBody;
import repack.org.apache.http.entity.mime.content.InputStreamBody;
import repack.org.apache.http.entity.mime.content.StringBody;

public class MultiformUploader extends FormUploader {
	/**
	 * Holder for one form part; setters return the same object so calls can be chained.
	 */
	public static class FormField{
		public FiledType type;
		public String name;
		public Object value;
		public String mimeType;
		public FormField(){}
		/**
		 * Leaves mimeType null, so the part is built without an explicit content type.
		 */
		public FormField(FiledType type, String name, Object value){
			this.type = type;
			this.name = name;
			this.value = value;
		}
		
		public FormField(FiledType type, String name, Object value, String mimeType){
			this.type = type;
			this.name = name;
			this.value = value;
			this.mimeType = mimeType;
		}

		public FiledType getType() {
			return type;
		}

		public FormField setType(FiledType type) {
			this.type = type;
			return this;
		}

		public String getName() {
			return name;
		}

		public FormField setName(String name) {
			this.name = name;
			return this;
		}

		public Object getValue() {
			return value;
		}

		public FormField setValue(Object value) {
			this.value = value;
			return this;
		}

		public String getMimeType() {
			return mimeType;
		}

		public FormField setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}
		
	}
	public enum FiledType {
	text, file, byteArray, inputStream
	}

	/**
	 * Filled only by the constructor; every doPost sends this same instance.
	 */
	private MultipartEntity mEntity = new MultipartEntity();
	
	/**
	 * A value whose class does not match its type, such as a String under file, fails the cast
	 * with ClassCastException. Parts are added in list order, and duplicate names give separate
	 * parts.
	 */
	public MultiformUploader(URI url,List<FormField> formFields) throws Exception {
		super(url);
		for(FormField field:formFields){
			if(field.type == null ||field.name == null){
				continue;
			}
			ContentBody body=null;
			String mimeType = field.getMimeType();
			switch (field.type) {
			case text:
				String txt;
				// A null text value is sent as an empty string rather than "null".
				if(field.value==null){
					 txt = "";
				}else{
					 txt = field.value.toString();
				}
				if(mimeType==null){
					body = new StringBody(txt, Charset.forName(UTF8_ENCODE));
				}else{
					body = new StringBody(txt, mimeType, Charset.forName(UTF8_ENCODE));
				}
				break;

			case file:
				
				File file;
				if(field.value==null){
					file = new File("");
				}else{
					file = (File) field.value;
				}
				if(mimeType==null){
					body = new FileBody(file);
				}else{
					body = new FileBody(file, mimeType);
				}
				
				break;
			case byteArray:
				
				byte[] datas;
				if(field.value==null){
					datas = new byte[]{};
				}else{
					datas = (byte[]) field.value;
				}
				if(mimeType==null){
					// The field name is also passed as the part's file name.
					body = new ByteArrayBody(datas, field.name);
				}else{
					body = new ByteArrayBody(datas, mimeType, field.name);
				}
				
				break;
			case inputStream:
				
				InputStream inPutstream;
				if(field.value==null){
					inPutstream = new ByteArrayInputStream(new byte[]{});
				}else{
					inPutstream = (InputStream) field.value;
				}
				
				if(mimeType==null){
					body = new InputStreamBody(inPutstream, field.name);
				}else{
					body = new InputStreamBody(inPutstream, mimeType, field.name);
				}
				
				break;

			default:
				break;
			}
			if(body!=null){
				mEntity.addPart(field.name, body);
			}
		}
	}

	@Override
	protected HttpEntity getEntity() {
		return mEntity;
	}


	
}
