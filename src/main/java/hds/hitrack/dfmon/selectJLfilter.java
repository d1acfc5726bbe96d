package hds.hitrack.dfmon;

import java.util.Enumeration;

/**
    Html handler for the tag "jlselect". <pre>
    Buffers the tag body and outputs it once per selected item
    (devices, call-home agents, configuration or form variables),
    replacing #field# references along the way.</pre>
**/
final class selectJLfilter extends baseJLfilter
{
    private StringBuffer outBuffer;
    private int selectMode;
    private boolean passThrough;
    private long refId;

    private static final int MODE_NONE = -1;
    private static final int MODE_REFERENCE = 1;
    private static final int MODE_ALL = 2;
    private static final int MODE_CONFIG = 3;
    private static final int MODE_FORMVAR = 4;
    private static final int MODE_CALLHOME_AGENTS = 5;
    private static final int MODE_CALLHOME_DETAIL = 6;
    private static final int MODE_NICSELECT = 7;

    /**
    Creates the filter for a &lt;jlselect&gt; tag.
    @param
        p - The parent baseJLfilter
    @param
        eAr - the tag argument naming the select mode, e.g. "all" or "reference"
    **/
    selectJLfilter (baseJLfilter p, String eAr)
    {
        outBuffer = new StringBuffer( 1000 );
        parent = p;
        child = null;
        myEndTag = new String( "</jlselect");
        passThrough = false;
        disableNewFilter = true;
        selectMode = MODE_NONE;
        String[] txtModes = { "reference", "all", "config", "formvar", "callhomeagents", "callhomedetail", "nicselect" };
        int[] intModes = { MODE_REFERENCE, MODE_ALL, MODE_CONFIG, MODE_FORMVAR, MODE_CALLHOME_AGENTS, MODE_CALLHOME_DETAIL, MODE_NICSELECT };
        for (int i = 0; i < txtModes.length; i++) {
            if ( eAr.equalsIgnoreCase( txtModes[i] )) {
                selectMode = intModes[i];
                break;
            }
        }
        if ( selectMode == MODE_CONFIG ) Config.read(null);
        if ( selectMode == MODE_REFERENCE ) {
            baseJLfilter top = findTop();
            try {
                String strRef = (String)top.cgiParams.get("REF");
                refId = Long.parseLong( strRef );
            } catch (Exception e) {
                refId = 0;
            }
        }
    }


    /**
        Buffers the tag body until the end tag has been seen,
        afterwards passes the characters on to the superclass.
        @param c The data byte/character to handle (e.g. pass to filter)
    **/
    void handleChar( final char c )
    {
        if( passThrough ) {
            super.handleChar( c );
        }
        else {
            outBuffer.append( c );
        }
    } // handleChar


    void outputBuffer() {
        StringBuffer result = new StringBuffer( 30 );
        int pState = 0;
        for (int i=0; i < outBuffer.length(); i++ ) {
            char c = outBuffer.charAt( i );
            switch( pState )
            {
                case 1:
                    if( c == '#' ) {
                        String r = result.toString();
                        String s = this.decodeDeviceField( r );
                        if ( s.trim().length() < 1 && selectMode == MODE_ALL) {
                            this.handleChar( "<br>" );
                        }
                        else {
                            this.handleChar( s );
                        }
                        pState = 0;
                    }
                    else {
                        if ( Character.isLetterOrDigit( c ) || c == '.' || c == '_' || c == ' ' ) {
                            result.append( c );
                        }
                        else {
                            // not a field name: output the text read so far unchanged
                            pState = 0;
                            this.handleChar( '#' );
                            if ( result.length() > 0 ) this.handleChar( result );
                            this.parseChar( c );
                        }
                    }
                    break;
                default:
                    if( c == '#' && state != 5 )   // formVariable change
                    {
                        result.setLength( 0 );
                        pState = 1;
                    }
                    else {
                        this.parseChar( c );
                    }
                    break;
            }
        }
    }


    /**
        A character of the buffered body goes to the child's filter,
        else it is parsed here.
    **/
    private void parseChar( final char c )
    {
        if ( child != null ) {
            child.in( c );
        }
        else {
            this.htmlParse( c );
        }
    }


    /**
        At the end tag the buffered body is output for every item
        selected by the mode of this filter.
    **/
    void processEndTag ()
    {
        int state = 0;
        disableNewFilter = false;
        passThrough = true;
        this.state = 0;
        tagCode = 0;

        if ( selectMode == MODE_ALL || selectMode == MODE_REFERENCE ) {
            device = Device.getFirst();
            while ( device != null ) {
                if ( selectMode == MODE_REFERENCE ) {
                    long r = device.getReference();
                    if ( r == refId ) {
                        this.outputBuffer();
                    }
                }
                else {
                    this.outputBuffer();
                }
                device = device.getNextAny();
            }
        }
        else if ( selectMode == MODE_FORMVAR ) {
            baseJLfilter top = findTop();
            this.params = top.params;
            this.outputBuffer();
        }
        else if ( selectMode == MODE_CONFIG || selectMode == MODE_NICSELECT ) {
            this.outputBuffer();
        }
        else if (selectMode == MODE_CALLHOME_AGENTS) {
            baseJLfilter top = findTop();
            this.params = top.params;
            // one output of the body per call-home agent, index counting from 1
            Enumeration e = CallHomeAgent.getAgentsEnumerator();
            this.index = 0;
            while ( CallHomeAgent.checkForEnd( e) ) {
                this.index++;
                this.agent = CallHomeAgent.getNextAgent(e);
                outputBuffer();
            }
        }
        else if (selectMode == MODE_CALLHOME_DETAIL) {
            baseJLfilter top = findTop();
            this.params = top.params;
            int dIdx = 1;
            if ( this.params != null ) {
                dIdx = CallHomeAgent.getDetailIndex( this.params[ 1 ] );
            }

            agent = CallHomeAgent.getAgent( dIdx );
            if ( agent != null ) {
                agent.getDetailConfig( outBuffer );

                outputBuffer();
            }
        }
        outEnabled = false;
        parent.deleteChild();
    }
}
