package org.jallelin.console.de;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/*****************************************************************************/
/**
 * Ein C-ähnliches Schnittstellen-Objekt zur Konsole.
 */
/****************************************************************************/
public class XKonsole implements IKonsole
{
    //  Daten:
    // ---------------------------------------

    /**
     * Regex-Muster einer Ganzzahl.
     */
    private String mMusterGanzzahl = "^[+-]?\\d+$";

    /**
     * Regex-Muster einer Fließkommazahl.
     */
    private String mMusterFliesskommazahl = "^[-+]?[0-9]+[.]?[0-9]*([eE][-+]?[0-9]+)?$";

    /**
     * Puffer-Reader, der den Eingabe-Strom (Konsole) liest.
     */
    private BufferedReader mReader;

    //  Methoden:
    // ---------------------------------------

    /**
     * Klassenkonstruktor.
     */
    public XKonsole()
    {
        // Erzeugen des Puffer-Readers
        // für den Java-Haupt-Eingabe-Strom.
        mReader = new BufferedReader( new InputStreamReader(System.in) );
    }

    /**
     * Liest einen beliebigen Text von der Konsole.
     * @return Nicht leere Zeichenkette.
     */
    @Override
    public String leseText()
    {
        // Blank lines are rejected and read again, so a normal return is never empty. This variant
        // prints no hint before the first read.
        String eingabe = "";

        try
        {
            do
            {
                eingabe = mReader.readLine();
                pruefeEnde( eingabe );
                // The emptiness test is made here for the message and again in the loop condition.
                // Both tests must stay the same, or the message and the retry would disagree.
                if( eingabe.isEmpty() )
                {
                    System.out.println(
                            "Die eingegebene Zeichenkette ist leer. " +
                                    "Eingabe bitte wiederholen!" );
                }
            }
            while( eingabe.isEmpty() );
        }
        catch( IOException ex )
        {
            // After a read error the loop is left, and the value eingabe holds at that moment is
            // returned.
            ex.printStackTrace();
        }

        return eingabe;
    }

    /**
     * Extrahiert einen beliebigen Text von der Konsole.
     * @param hinweis[in] - Test/Hinweis, der vor der Eingabe zur
     *                      Konsole geschrieben wird.
     * @return Zeichenkette.
     */
    @Override
    public String leseText( String hinweis )
    {
        String eingabe = "";

        try
        {
            // The hint is printed once, before the first read. It is not repeated when the input
            // has to be entered again.
            System.out.println( hinweis );

            do
            {
                eingabe = mReader.readLine();
                pruefeEnde( eingabe );
                if( eingabe.isEmpty() )
                {
                    System.out.println( "Die eingegebene Zeichenkette ist leer. " +
                                                "Eingabe bitte wiederholen!" );
                }
            }
            while( eingabe.isEmpty() );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }

        return eingabe;
    }

    /**
     * Liest eine Ganzzahl von der Konsole.
     * @return Ganzzahl.
     */
    @Override
    public int leseGanzzahl()
    {
        String eingabe = "";

        try
        {
            do
            {
                eingabe = mReader.readLine();
                pruefeEnde( eingabe );
                // Pattern.matches requires the whole line to fit, so spaces around the digits, as
                // in " 42", make the input be asked for again.
                if( !istGanzzahl(eingabe) )
                {
                    System.out.println( "Die Eingabe besitzt nicht das " +
                                                "Format einer Ganzzahl." );
                    System.out.println( "Eingabe bitte wiederholen!" );
                }
            }
            while( !istGanzzahl(eingabe) );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }

        // On the normal path only a line that matched the integer pattern reaches here. For
        // example, "+17" parses to 17 and "-17" to -17.
        return Integer.parseInt( eingabe );
    }

    /**
     * Extrahiert eine Ganzzahl von der Konsole.
     * @param hinweis[in] - Test/Hinweis, der vor der Eingabe zur
     *                      Konsole geschrieben wird.
     * @return Ganzzahl.
     */
    @Override
    public int leseGanzzahl( String hinweis )
    {
        String eingabe = "";

        try
        {
            // The hint is printed once; a retry shows only the format message.
            System.out.println( hinweis );

            do
            {
                eingabe = mReader.readLine();
                pruefeEnde( eingabe );
                if( !istGanzzahl(eingabe) )
                {
                    System.out.println( "Die Eingabe besitzt nicht das " +
                                                "Format einer Ganzzahl." );
                    System.out.println( "Eingabe bitte wiederholen!" );
                }
            }
            while( !istGanzzahl(eingabe) );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }

        return Integer.parseInt( eingabe );
    }

    /**
     * Wirft eine EOFException, wenn readLine das Ende des Eingabe-Stroms meldete (null).
     */
    private static void pruefeEnde( String zeile ) throws EOFException
    {
        if( zeile == null )
        {
            throw new EOFException( "Ende des Eingabe-Stroms erreicht." );
        }
    }

    /**
     * Prüft, ob die Eingabe eine Ganzzahl im int-Bereich ist.
     */
    private boolean istGanzzahl( String eingabe )
    {
        if( !Pattern.matches(mMusterGanzzahl, eingabe) )
        {
            return false;
        }
        try
        {
            Integer.parseInt( eingabe );
            return true;
        }
        catch( NumberFormatException ex )
        {
            return false;
        }
    }

    /**
     * Liest eine Fließkommazahl von der Konsole.
     * @return Fließkommazahl.
     */
    @Override
    public float leseZahl()
    {
        String eingabe = "";

        try
        {
            do
            {
                eingabe = mReader.readLine();
                pruefeEnde( eingabe );
                // The pattern needs at least one digit before an optional point. "5." and "1e5"
                // are accepted, while ".5" and "5,0" are asked for again.
                if( !Pattern.matches(mMusterFliesskommazahl, eingabe) )
                {
                    System.out.println( "Die Eingabe besitzt nicht das " +
                                                "Format einer Flie\u00dfkommazahl." );
                    System.out.println( "Eingabe bitte wiederholen!" );
                }
            }
            while( !Pattern.matches(mMusterFliesskommazahl, eingabe) );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }

        // Example: "-3.25e2" matches the pattern and Float.parseFloat returns -325.0.
        return Float.parseFloat( eingabe );
    }

    /**
     * Extrahiert eine Fließkommazahl von der Konsole.
     * @param hinweis[in] - Test/Hinweis, der vor der Eingabe zur
     *                      Konsole geschrieben wird.
     * @return Fließkommazahl.
     */
    @Override
    public float leseZahl( String hinweis )
    {
        String eingabe = "";

        try
        {
            // The hint is printed once, before the first read. Retries show only the format
            // message.
            System.out.println( hinweis );

            do
            {
                eingabe = mReader.readLine();
                pruefeEnde( eingabe );
                if( !Pattern.matches(mMusterFliesskommazahl, eingabe) )
                {
                    System.out.println( "Die Eingabe besitzt nicht das " +
                                                "Format einer Flie\u00dfkommazahl." );
                    System.out.println( "Eingabe bitte wiederholen!" );
                }
            }
            while( !Pattern.matches(mMusterFliesskommazahl, eingabe) );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }

        return Float.parseFloat( eingabe );
    }

    /**
     * Schreibt Zeichenkette zur Konsole.
     * @param text[in] - Zeichenkette.
     */
    @Override
    public void schreibe( String text )
    {
        System.out.print( text );
    }

    /**
     * Schreibt eine Ganzzahl zur Konsole.
     * @param wert[in] - Ganzzahl.
     */
    @Override
    public void schreibe( int wert )
    {
        System.out.print( wert );
    }

    /**
     * Schreibt eine Fließkommazahl zur Konsole.
     * @param wert[in] - Fließkommazahl.
     */
    @Override
    public void schreibe( float wert )
    {
        System.out.print( wert );
    }

    /**
     * Schreibt Zeichenkette zur Konsole,
     * wobei am Ende ein Zeilenumbruch erfolgt.
     * @param text[in] - Zeichenkette.
     */
    @Override
    public void schreibeZeile( String text )
    {
        System.out.println( text );
    }

    /**
     * Schreibt eine Ganzzahl zur Konsole,
     * wobei am Ende ein Zeilenumbruch erfolgt.
     * @param wert[in] - Ganzzahl.
     */
    @Override
    public void schreibeZeile( int wert )
    {
        System.out.println( wert );
    }

    /**
     * Schreibt eine Fließkommazahl zur Konsole,
     * wobei am Ende ein Zeilenumbruch erfolgt.
     * @param wert[in] - Fließkommazahl.
     */
    @Override
    public void schreibeZeile( float wert )
    {
        System.out.println( wert );
    }

}
