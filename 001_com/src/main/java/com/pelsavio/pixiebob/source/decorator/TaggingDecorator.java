/*
 * Wraps a log source so that its tags are replaced by a fixed string, while every other value is
 * forwarded to the wrapped source on each call.
 */
package com.pelsavio.pixiebob.source.decorator;

import com.pelsavio.pixiebob.source.LogSource;

import java.util.Map;

public class TaggingDecorator implements Decorator {
	
	/**
	 * Null when the constructor is given null, in which case getTags on the wrapper returns null
	 * rather than the source's tags.
	 */
	private String tags;
	
	public TaggingDecorator(String tags) {
		this.tags = tags;
	}
    @Override
    public LogSource decorate( final LogSource source) {
        return new LogSource(){
            @Override
            public String getCategory() {
                return source.getCategory();
            }

            @Override
            public String getDeviceGUID() {
                return source.getDeviceGUID();
            }

            @Override
            public Map<String, String> getExtension() {
                return source.getExtension();
            }

            @Override
            public String getIp() {
                return source.getIp();
            }

            @Override
            public String getProductName() {
                return source.getProductName();
            }

            @Override
            public String getProductVersion() {
                return source.getProductVersion();
            }

            @Override
            public String getRawSource() {
                return source.getRawSource();
            }

			@Override
			public String getTags() {
				// Ignores source.getTags(), so tags already on the source are dropped, not merged.
				// For example, a source tagged a, wrapped by a decorator built with b, reports
				// only b.
				return tags;
			}

			@Override
			public Object getValue(String key) {
				return source.getValue(key);
			}

			@Override
			public String getVersion() {
				return source.getVersion();
			}
        };
    }
    
    /**
     * Prints only the decorator's own tags, not anything from a wrapped source.
     */
    public String toString(){
    	return "Tags:" + tags;
    }
}
