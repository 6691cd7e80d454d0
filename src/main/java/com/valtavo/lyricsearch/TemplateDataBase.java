/*
 * Keeps the loaded site templates and looks them up by domain. addTemplate replaces the first
 * stored entry whose domain overlaps the new one, or else appends it. findDomainTemplate returns
 * the first entry whose domain contains, or is contained in, the given one, and getDomainList
 * lists the domains offering a content type. mUpdated holds a time set by the caller and is zeroed
 * by empty.
 */
package com.valtavo.lyricsearch;

import java.util.ArrayList;

public class TemplateDataBase {
    
    protected ArrayList<Template> mDataBase = null;
    protected int mUpdated = 0;

    TemplateDataBase() {
        mDataBase = new ArrayList<Template>();
    }
    
    /**
     * Clears the old list before replacing it, so anyone still holding a reference to the old list
     * sees it empty.
     */
    public void empty() {
        mDataBase.clear();
        mUpdated = 0;

        mDataBase = new ArrayList<Template>();
    }
    
    public void setUpdatedTime(int time) {
		mUpdated = time;
    }

    /**
     * Keeps insertion order. A contentType of zero or less yields an empty list, because
     * isContentType rejects it.
     */
    public ArrayList<String> getDomainList(int contentType) {
        ArrayList<String> sitelist = new ArrayList<String>();
        
        for(int i = 0; i < mDataBase.size(); i++) {
            if(mDataBase.get(i).isContentType(contentType)) {
                sitelist.add( mDataBase.get(i).getDomain() );
            }
        }
        
        return sitelist;
    }

	//find a match on just the domain
    public Template findDomainTemplate(String domain) {
		//google domains never match
		if(domain.contains("google")) {
			return null;
		}
		
        // Only the first 40 characters are compared, so a long input such as a full address is cut
        // before matching.
        int max = domain.length();
        if(max > 40) {
            max = 40;
        }
        
        domain = domain.substring(0, max);
        
        for(int i = 0; i < mDataBase.size(); i++) {
            String siteDomain = mDataBase.get(i).getDomain();
            
            boolean match = false;
            if((domain.contains(siteDomain)) || (domain.contentEquals(siteDomain)) || (siteDomain.contains(domain))) {
                match = true;
            }
            
            if(match) {
                return mDataBase.get(i);
            }
        }
        
        return null;
    }

	//find a match on the domain and content filters
    public Template findDomainTemplate(String domain, int contentType) {
        Template template = findDomainTemplate(domain);
        if(template == null) {
            return null;
        }

        if(template.isContentType(contentType)) {
            return template;
        }

        return null;
    }
    
    public void addTemplate(Template template) {
        // Uses the same two-way substring test, but without the 40-character cut or the google
        // check, so a new template overwrites the first stored one whose domain overlaps it.
        int i = findDomainTemplateID(template.getDomain());
        if(i < 0) {
            mDataBase.add(template);
        }
        else {
            mDataBase.set(i, template);
        }
    }
    
    private int findDomainTemplateID(String domain) {
        for(int i = 0; i < mDataBase.size(); i++) {
            String siteDomain = mDataBase.get(i).getDomain();
            if((domain.contains(siteDomain)) || (domain.contentEquals(siteDomain)) || (siteDomain.contains(domain))) {
                return i;
            }
        }
        
        return -1;
    }
}
