package com.dranotix.commoncore.webclient.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The web console's servlets: each request is authenticated first, on the request with its
 * multipart body still unread, then read whole (an upload into the temporary directory, within
 * the size limit) and processed. An authentication failure ends the request with 403 unless the
 * servlet has already answered it.
 */
public abstract class BaseCommonServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected static final Log baseLog = LogFactory.getLog(BaseCommonServlet.class);

    /** Uploads up to this size are held in memory. */
    private static final int IN_MEMORY_THRESHOLD = 64 * 1024;

    /**
     * @return the user of the request, or null when the servlet serves it without one
     * @throws AuthenticationException when the request may not be served
     */
    public abstract UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException;

    public abstract void processRequest(AdvancedHttpServletRequest request, HttpServletResponse response, UserContext context) throws IOException, ServletException;

    /**
     * @return whether the request can be served at all; when not, the response is already sent
     */
    protected boolean precondition(HttpServletResponse response) throws IOException, ServletException {
        return true;
    }

    /**
     * @return the largest multipart body accepted, in bytes
     */
    public long getMultipartMaxSize() {
        return 100L * 1024L * 1024L;
    }

    /**
     * @return where uploads larger than the in-memory threshold are written
     */
    public File getMultipartTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public String getUnsupportedEncodingExceptionErrorMessage() {
        return "Unsupported character encoding";
    }

    public String getSizeLimitExceededExceptionMessage(final long permittedSize, final long actualSize) {
        return "The request of " + actualSize + " bytes exceeds the limit of " + permittedSize + " bytes";
    }

    public String getUnknownSizeException() {
        return "The request size is unknown";
    }

    public String getInvalidContentTypeException() {
        return "Invalid content type";
    }

    public String getFileUploadException() {
        return "The upload failed";
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        serve(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        serve(req, resp);
    }

    protected void serve(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!precondition(resp)) {
            return;
        }
        if (req.getCharacterEncoding() == null) {
            try {
                req.setCharacterEncoding("UTF-8");
            } catch (UnsupportedEncodingException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, getUnsupportedEncodingExceptionErrorMessage());
                return;
            }
        }
        LimitedHttpServletRequest limited = new LimitedHttpServletRequest(req);
        UserContext context;
        AnswerWatch watch = new AnswerWatch(resp);
        try {
            context = authenticate(limited, watch);
        } catch (AuthenticationException e) {
            if (baseLog.isDebugEnabled()) {
                baseLog.debug("Request refused: " + req.getRequestURI(), e);
            }
            if (!watch.answered && !resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        AdvancedHttpServletRequest advanced;
        if (limited.isMultipart()) {
            List<FileItem> items;
            try {
                items = parseMultipart(req);
            } catch (FileUploadBase.SizeLimitExceededException e) {
                resp.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, getSizeLimitExceededExceptionMessage(e.getPermittedSize(), e.getActualSize()));
                return;
            } catch (FileUploadBase.UnknownSizeException e) {
                resp.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, getUnknownSizeException());
                return;
            } catch (FileUploadBase.InvalidContentTypeException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, getInvalidContentTypeException());
                return;
            } catch (FileUploadException e) {
                baseLog.warn("Unable to read an upload", e);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, getFileUploadException());
                return;
            }
            advanced = new AdvancedHttpServletRequest(req, items);
            try {
                processRequest(advanced, resp, context);
            } finally {
                for (FileItem item : items) {
                    item.delete();
                }
            }
            return;
        } else {
            advanced = new AdvancedHttpServletRequest(req);
        }
        processRequest(advanced, resp, context);
    }

    /**
     * Notes whether the servlet answered a refused request itself (the sign-in page, an RPC
     * error, a redirect), so that answer is sent instead of the 403.
     */
    private static final class AnswerWatch extends HttpServletResponseWrapper {
        private boolean answered;

        AnswerWatch(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            answered = true;
            return super.getWriter();
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            answered = true;
            return super.getOutputStream();
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            answered = true;
            super.sendRedirect(location);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            answered = true;
            super.sendError(sc, msg);
        }

        @Override
        public void sendError(int sc) throws IOException {
            answered = true;
            super.sendError(sc);
        }
    }

    private List<FileItem> parseMultipart(HttpServletRequest req) throws FileUploadException {
        File tempDirectory = getMultipartTempDirectory();
        if (tempDirectory != null && !tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
        DiskFileItemFactory factory = new DiskFileItemFactory(IN_MEMORY_THRESHOLD, tempDirectory);
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(getMultipartMaxSize());
        upload.setHeaderEncoding(req.getCharacterEncoding());
        return upload.parseRequest(req);
    }

    /**
     * Tells the browser and proxies not to keep the response.
     */
    public static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /**
     * Renders a page: the model and the string managers become the request attributes "model",
     * "rm" and "coreRM" that the page and its tags read, then the page is included in the
     * response.
     */
    public static void dispatch(ServletContext servletContext, AdvancedHttpServletRequest request, HttpServletResponse response, String url,
            ResourceManager rm, ResourceManager coreRM, BaseCommonBean model) throws ServletException, IOException {
        request.setAttribute("model", model);
        request.setAttribute("rm", rm);
        request.setAttribute("coreRM", coreRM);
        RequestDispatcher dispatcher = servletContext.getRequestDispatcher(url);
        if (dispatcher == null) {
            throw new ServletException("No page at " + url);
        }
        dispatcher.include(request.getRawRequest(), response);
    }
}
