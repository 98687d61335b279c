/*
 * Keeps an ordered list of words plus the last one added or inserted, and joins their spanned, XML
 * or plain forms in list order. clear and removeWords reset that latest word to null.
 */
package org.peltevia.richword;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

public class RichWordHelper {
	protected ArrayList<Word> words = new ArrayList<Word>();
	private Word latestWord;
	
	public void insert(int index, Word word) {
		latestWord = word;
		// Out-of-range indexes are clamped: with 3 words, insert(7, w) appends and insert(-2, w)
		// prepends.
		if(index < 0){
			index = 0;
		}else if(index > words.size()){
			index = words.size();
		}
		words.add(index,word);
	}
	
	public void add(Word word) {
		latestWord = word;
		words.add(word);
	}

	public void delWord(int index){
		if (index < words.size() && index >= 0) {
			words.remove(index);
		}
	}
	
	public int wordCount() {
		return words.size();
	}

	public Word getLatestAddWord() {
		return latestWord;
	}

	public SpannableStringBuilder getSpanStr() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (int i = 0; i < words.size(); i++) {
			Word w = words.get(i);
			SpannableString ss = w.toSpanString();
			if(ss != null){
				ssb.append(ss);
			}
		}
		return ssb;
	}
	
	public StringBuilder getXmlStr() {
		StringBuilder ssb = new StringBuilder();
		for (int i = 0; i < words.size(); i++) {
			Word w = words.get(i);
			ssb.append(w.toXmlString());
		}
		return ssb;
	}
	
	public String getPlainText() {
		StringBuilder ssb = new StringBuilder();
		for (int i = 0; i < words.size(); i++) {
			Word w = words.get(i);
			ssb.append(w.toPainText());
		}
		return ssb.toString();
	}
	
	public void clear() {
		latestWord = null;
		words.clear();
	}

	/**
	 * Returns the live list, so a caller's changes alter the helper's contents.
	 */
	public ArrayList<Word> getWords() {
		return words;
	}
	public ArrayList<Word> getWords(int st, int en){
		ArrayList<Word> range = new ArrayList<Word>();
		// en is exclusive, like a selection's end, and clamped to the size. st is not checked.
		en = Math.min(en, words.size());
		for(int i=st;i<en;++i){
			range.add(words.get(i));
		}
		return range;
	}
	public boolean removeWords(int st, int en) {
		// Removing from the end downward keeps the lower indexes valid; an index that does not
		// exist throws, is printed and skipped, and true is returned regardless.
		for (int i = en - 1; i >= st; --i) {
			try {
				words.remove(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		latestWord = null;
		return true;
	}
	
	public boolean insertWords(int pos, List<Word> wds) {
		// Inserting back to front at the same pos keeps wds' order: [a, b] with pos 1 and [x, y]
		// gives [a, x, y, b], and latestWord ends as x.
		for(int i=wds.size()-1;i>=0;--i){
			try {
				Word w = wds.get(i);
				words.add(pos, w);
				latestWord = w;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
