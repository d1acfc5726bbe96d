package hds.hitrack.dfmon;

interface Restartable extends Runnable
{
   boolean checkForRestart();
   boolean start();
}

// End of File
