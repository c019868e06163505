[playlist]
NumberOfEntries=1
File1=http://localhost:18472/stream
Title1=Station One
Length1=-1
Version=2
