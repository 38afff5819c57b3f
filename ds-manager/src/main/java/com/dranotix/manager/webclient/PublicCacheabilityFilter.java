package com.dranotix.manager.webclient;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds the "public" directive to the {@code Cache-Control} HTTP header, unless a cacheability directive is already present.
 */
public class PublicCacheabilityFilter implements Filter
{
    /**
     * Matching against this list is exact and case-sensitive on trimmed, comma-separated parts.
     * "Private" or "no-cache=x" therefore does not count as present.
     */
    private static final List< String > CACHEABILITY_DIRECTIVES = Arrays.asList( "public", "private", "no-cache", "only-if-cached" );


    /* ================================================================================ */
    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        // This block intentionally left empty.
    }

    /* ================================================================================ */
    @Override
    public void destroy()
    {
        // This block intentionally left empty.
    }

    /* ================================================================================ */
    @Override
    public void doFilter( ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain ) throws IOException, ServletException
    {
        // This filter handles only HTTP responses; any other response type fails the cast.
        HttpServletResponse originalResponse = ( HttpServletResponse )servletResponse;

        // Only Cache-Control headers set through addHeader or setHeader on this wrapper during the
        // chain are rewritten.
        filterChain.doFilter( servletRequest,
                              new HttpServletResponseWrapper( originalResponse ) {
                                  @Override
                                  public void addHeader( String name, String value )
                                  {
                                      // A Cache-Control value replaces any previous one instead of being accumulated.
                                      if ( "Cache-Control".equalsIgnoreCase( name ) )
                                      {
                                          // A second addHeader for Cache-Control therefore
                                          // replaces the first instead of producing two header
                                          // lines.
                                          super.setHeader( name, setPublic( value ) ); // setHeader INTENTIONALLY INVOKED here
                                      }
                                      else
                                      {
                                          super.addHeader( name, value );
                                      }
                                  }

                                  @Override
                                  public void setHeader( String name, String value )
                                  {
                                      // Check for "Cache-Control" in a case-insensitive fashion (because most HTTP header names are case-insensitive).
                                      if ( "Cache-Control".equalsIgnoreCase( name ) )
                                      {
                                          super.setHeader( name, setPublic( value ) );
                                      } // if
                                      else
                                      {
                                          super.setHeader( name, value );
                                      } // else
                                  } // setHeader
                              } );
    } // doFilter

    /* ================================================================================ */
    protected String setPublic( String headerValue )
    {
        // A null or empty value is passed through unchanged, so no bare "public, " is ever
        // written.
        if ( StringUtils.isEmpty( headerValue ) )
        {
            return headerValue;
        }
        else if ( Arrays.stream( headerValue.split( "," ) )
                        .map( String::trim )
                        .anyMatch( directive -> CACHEABILITY_DIRECTIVES.contains( directive ) ) )
        {
            // If any of the cacheability directives above are present, return the header value without modification.
            return headerValue;
        }
        else
        {
            // Only prepend the value "public" in this case, where none of these directives is already set.
            return "public, " + headerValue;
        }
    }
}
